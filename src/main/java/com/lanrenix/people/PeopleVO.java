/*
 * One row of the people list. A header row has cellType STATE_HEADER_CELL, header text and a null
 * user; a person row has STATE_REGULAR_CELL, a user and a null header. It can be written to and
 * rebuilt from a Parcel through CREATOR.
 */
package com.lanrenix.people;

import android.os.Parcel;
import android.os.Parcelable;

import com.dratetia.api.data.User;

public class PeopleVO implements Parcelable {

	public static final String KEY_PEOPLE_VO = "com.perasoned.ecollege.openclass.discussions.PeopleVO";
	public static final int STATE_HEADER_CELL = 0;
	public static final int STATE_REGULAR_CELL = 1;
	
	public int cellType;
	public User user;
	public String header;
	
	public PeopleVO(String h) {
		cellType = STATE_HEADER_CELL;
		header = h;
	}
	
	public PeopleVO(User u) {
		cellType = STATE_REGULAR_CELL;
		user = u;
	}
	
	PeopleVO(Parcel p) { 
        cellType = p.readInt();
        // user is null for header rows; writeParcelable writes that null, so reading it back here
        // yields null again.
        user = p.readParcelable(User.class.getClassLoader());
        header = p.readString(); 
    } 

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		// Write order must match the reads in the Parcel constructor: cellType, user, then header.
		p.writeInt(cellType);
		p.writeParcelable(user, flags);
		p.writeString(header);
	} 
	
	/**
	 * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<PeopleVO> CREATOR = 
		new Parcelable.Creator<PeopleVO>() { 
			public PeopleVO createFromParcel(Parcel p) { 
                return new PeopleVO(p); 
            } 
			
			public PeopleVO[] newArray(int size) { 
                return new PeopleVO[size];
            } 
		}; 
}
