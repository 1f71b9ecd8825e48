/*
 * Holds one row of an upcoming-events list, either a date header with a timestamp and a sub-item
 * count or a regular cell wrapping an UpcomingEventItem. It is Parcelable so rows can travel in a
 * Bundle or Intent, and cellType tells which fields apply.
 */
package com.lanrenix.upcoming;

import android.os.Parcel;
import android.os.Parcelable;

import com.dratetia.api.data.UpcomingEventItem;

public class UpcomingVO implements Parcelable {

    /**
     * Values for cellType; the constructor used picks the value, and header cells leave item null.
     */
    public static final int STATE_HEADER_CELL  = 0;
    public static final int STATE_REGULAR_CELL = 1;

    public static final String KEY_UPCOMING_VO =
            "com.perasoned.ecollege.openclass.discussions.UpcomingVO";

    public UpcomingVO(long dueDateLocalTimeStamp, long subItemCount) {
        this.cellType = STATE_HEADER_CELL;
        this.headerDate = dueDateLocalTimeStamp;
        this.headerSubItemCount = subItemCount;
    }

    public UpcomingVO(UpcomingEventItem item) {
        this.cellType = STATE_REGULAR_CELL;
        this.item = item;
    }

    public UpcomingEventItem item;
    public long headerDate;
    public long headerSubItemCount;
    public int cellType;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // UpcomingVO(Parcel) must read in exactly this order: item, headerDate,
        // headerSubItemCount, cellType.
        dest.writeParcelable(this.item, flags);
        dest.writeLong(this.headerDate);
        dest.writeLong(this.headerSubItemCount);
        dest.writeInt(this.cellType);
    }

    /**
     * Mirror of writeToParcel, called by CREATOR; reordering reads on either side shifts every
     * later field.
     */
    UpcomingVO(Parcel parcel) {
        // The item's class loader lets Parcel find UpcomingEventItem's creator; a null item
        // written for a header cell reads back as null.
        this.item = parcel.readParcelable(UpcomingEventItem.class.getClassLoader());
        this.headerDate = parcel.readLong();
        this.headerSubItemCount = parcel.readLong();
        this.cellType = parcel.readInt();
    }

    public static final Creator<UpcomingVO> CREATOR = new Creator<UpcomingVO>() {

        @Override
        public UpcomingVO createFromParcel(Parcel source) {
            return new UpcomingVO(source);
        }

        @Override
        public UpcomingVO[] newArray(int size) {
            return new UpcomingVO[size];
        }
    };

}
