/*
 * Carries four response counters for one topic and flattens them into an Android Parcel.
 * writeToParcel writes the total, unread, personal and last-24-hour counts as longs, in that
 * order. The Parcel constructor reads them back in the same order. CREATOR is the entry point
 * Android uses to rebuild instances.
 */
package com.dratetia.api.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Response counts of a topic for the current user ("childResponseCounts" of a user topic). Stored
 * as columns of the DiscussionTopic row; UserDiscussionTopic reads and writes the fields directly.
 */
public class ResponseCount implements Parcelable {

	/**
	 * The counts are primitive longs, so any count never set is 0. No relation between the four is
	 * enforced, and each is stored exactly as given.
	 */
	long totalResponseCount;
	long unreadResponseCount;
	long personalResponseCount;
	long last24HourResponseCount;

	public ResponseCount() {
	}

	public long getTotalResponseCount() {
		return totalResponseCount;
	}

	public void setTotalResponseCount(long totalResponseCount) {
		this.totalResponseCount = totalResponseCount;
	}

	public long getUnreadResponseCount() {
		return unreadResponseCount;
	}

	public void setUnreadResponseCount(long unreadResponseCount) {
		this.unreadResponseCount = unreadResponseCount;
	}

	public long getPersonalResponseCount() {
		return personalResponseCount;
	}

	public void setPersonalResponseCount(long personalResponseCount) {
		this.personalResponseCount = personalResponseCount;
	}

	public long getLast24HourResponseCount() {
		return last24HourResponseCount;
	}

	public void setLast24HourResponseCount(long last24HourResponseCount) {
		this.last24HourResponseCount = last24HourResponseCount;
	}

	/**
	 * Must read in the order writeToParcel writes.
	 */
	public ResponseCount(Parcel parcel) {
		totalResponseCount = parcel.readLong();
		unreadResponseCount = parcel.readLong();
		personalResponseCount = parcel.readLong();
		last24HourResponseCount = parcel.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each value is a fixed-width long, so an instance always adds four longs to the parcel.
		// The reader finds each count by its position alone.
		dest.writeLong(totalResponseCount);
		dest.writeLong(unreadResponseCount);
		dest.writeLong(personalResponseCount);
		dest.writeLong(last24HourResponseCount);
	}

	@Override
	public int describeContents() {
		// 0 means that none of the contents is a file descriptor.
		return 0;
	}

	/**
	 * newArray(3) returns an array holding three nulls, which the framework then fills through
	 * createFromParcel.
	 */
	public static final Parcelable.Creator<ResponseCount> CREATOR = new Parcelable.Creator<ResponseCount>() {
		public ResponseCount createFromParcel(Parcel in) {
			return new ResponseCount(in);
		}

		public ResponseCount[] newArray(int size) {
			return new ResponseCount[size];
		}
	};
}
