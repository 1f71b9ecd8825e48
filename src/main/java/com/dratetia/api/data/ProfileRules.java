/*
 * Carries two sharing flags, one for the profile and one for status, both false by default, and
 * passes them across Parcel boundaries through writeToParcel, the Parcel constructor and CREATOR.
 */
package com.dratetia.api.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ProfileRules implements Parcelable{

	private boolean profileIsShared = false;
	private boolean statusIsShared = false;

	public ProfileRules() {
	}
	
	/**
	 * Reads the flags in the order writeToParcel writes them, profile first and then status;
	 * swapping either side would exchange the two values. Any positive int reads as true.
	 */
	public ProfileRules(Parcel parcel){
		profileIsShared = parcel.readInt() > 0 ? true : false;
		statusIsShared = parcel.readInt() > 0 ? true : false;
	}
	
	public boolean isProfileIsShared() {
		return profileIsShared;
	}
	public void setProfileIsShared(boolean profileIsShared) {
		this.profileIsShared = profileIsShared;
	}
	public boolean isStatusIsShared() {
		return statusIsShared;
	}
	public void setStatusIsShared(boolean statusIsShared) {
		this.statusIsShared = statusIsShared;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(profileIsShared ? 1 : 0);
		dest.writeInt(statusIsShared ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ProfileRules> CREATOR = new Parcelable.Creator<ProfileRules>() {
		public ProfileRules createFromParcel(Parcel in) {
			return new ProfileRules(in);
		}

		public ProfileRules[] newArray(int size) {
			return new ProfileRules[size];
		}
	};
}
