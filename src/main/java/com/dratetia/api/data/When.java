/*
 * Holds a point in time as a single long of milliseconds and carries it through a Parcel as that
 * one long.
 */
package com.dratetia.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class When implements Parcelable {
    private long time;

    public When() {}

    public When(long time) {
    	this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setTimeLong(long time) {
        this.time = time;
    }

	/**
	 * Stores only the Calendar's epoch milliseconds, so its time zone is not kept; setTimeLong
	 * sets the same field from a raw value.
	 */
	public void setTime(Calendar time) {
		this.time =  time.getTimeInMillis();
	}
	
	
	
	
	//Parcel implementation
	public When (Parcel parcel){
	    time = parcel.readLong();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeLong(time);;
	}
	
	
	
    @Override
    public int describeContents() {
        return 0;
    }
	
	public static final Parcelable.Creator<When> CREATOR = new Creator<When>() {

        public When createFromParcel(Parcel source) {
            return new When(source);
        }

        public When[] newArray(int size) {
           return new When[size];
        }
    };
	
}
