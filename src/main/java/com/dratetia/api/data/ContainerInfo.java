/*
 * Holds the content item, unit and course of a discussion topic and moves them across Android
 * Parcels. writeToParcel writes the eight fields in declaration order, alternating longs and
 * strings. The Parcel constructor reads them back in that same order. CREATOR hands an incoming
 * Parcel to that constructor.
 */
package com.dratetia.api.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where a discussion topic lives: its content item, unit and course ("containerInfo" in the
 * topic JSON). Stored as columns of the DiscussionTopic row; UserDiscussionTopic reads and writes
 * the fields directly.
 */
public class ContainerInfo implements Parcelable {

	/**
	 * The ids and numbers are primitive longs, so any of them that is never set stays 0 rather
	 * than null.
	 */
	long contentItemID;
	/**
	 * The title and header strings may be null, and Parcel.writeString and readString carry a null
	 * through unchanged.
	 */
	String contentItemTitle;
	long contentItemOrderNumber;
	String unitTitle;
	long unitNumber;
	String unitHeader;
	long courseID;
	String courseTitle;

	public ContainerInfo() {
	}

	public long getContentItemID() {
		return contentItemID;
	}

	public void setContentItemID(long contentItemID) {
		this.contentItemID = contentItemID;
	}

	public String getContentItemTitle() {
		return contentItemTitle;
	}

	public void setContentItemTitle(String contentItemTitle) {
		this.contentItemTitle = contentItemTitle;
	}

	public long getContentItemOrderNumber() {
		return contentItemOrderNumber;
	}

	public void setContentItemOrderNumber(long contentItemOrderNumber) {
		this.contentItemOrderNumber = contentItemOrderNumber;
	}

	public String getUnitTitle() {
		return unitTitle;
	}

	public void setUnitTitle(String unitTitle) {
		this.unitTitle = unitTitle;
	}

	public long getUnitNumber() {
		return unitNumber;
	}

	public void setUnitNumber(long unitNumber) {
		this.unitNumber = unitNumber;
	}

	public String getUnitHeader() {
		return unitHeader;
	}

	public void setUnitHeader(String unitHeader) {
		this.unitHeader = unitHeader;
	}

	public long getCourseID() {
		return courseID;
	}

	public void setCourseID(long courseID) {
		this.courseID = courseID;
	}

	public String getCourseTitle() {
		return courseTitle;
	}

	public void setCourseTitle(String courseTitle) {
		this.courseTitle = courseTitle;
	}

	/**
	 * Must read in the order writeToParcel writes.
	 */
	public ContainerInfo(Parcel parcel) {
		contentItemID = parcel.readLong();
		contentItemTitle = parcel.readString();
		contentItemOrderNumber = parcel.readLong();
		unitTitle = parcel.readString();
		unitNumber = parcel.readLong();
		unitHeader = parcel.readString();
		courseID = parcel.readLong();
		courseTitle = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Reading depends on position alone, with no field tags. Swapping any two writes without
		// changing the constructor shifts every later field; for example, writing unitTitle before
		// contentItemOrderNumber would make the reader parse string data as a long.
		dest.writeLong(contentItemID);
		dest.writeString(contentItemTitle);
		dest.writeLong(contentItemOrderNumber);
		dest.writeString(unitTitle);
		dest.writeLong(unitNumber);
		dest.writeString(unitHeader);
		dest.writeLong(courseID);
		dest.writeString(courseTitle);
	}

	@Override
	public int describeContents() {
		// 0 means that none of the flattened contents is a file descriptor.
		return 0;
	}

	/**
	 * Android looks this field up by the name CREATOR when unparcelling, including when
	 * DiscussionTopic calls readParcelable for its container info.
	 */
	public static final Parcelable.Creator<ContainerInfo> CREATOR = new Parcelable.Creator<ContainerInfo>() {
		public ContainerInfo createFromParcel(Parcel in) {
			return new ContainerInfo(in);
		}

		public ContainerInfo[] newArray(int size) {
			return new ContainerInfo[size];
		}
	};
}
