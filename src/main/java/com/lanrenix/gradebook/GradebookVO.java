/*
 * Parcelable list cell that is either a header with a title or a regular cell wrapping a
 * GradebookItem, with cellType saying which. Writing to a parcel and reading back use the same
 * field order.
 */
package com.lanrenix.gradebook;

import android.os.Parcel;
import android.os.Parcelable;

import com.dratetia.api.data.GradebookItem;

public class GradebookVO implements Parcelable {
	public static final String KEY_GRADEBOOK_VO = "com.perasoned.ecollege.openclass.gradebook.gradebookVO";

	/**
	 * The two values cellType can take, one set by each public constructor.
	 */
	public static final int STATE_HEADER_CELL = 0;
	public static final int STATE_REGULAR_CELL = 1;

	public GradebookItem item;
	public String headerTitle;
	public int cellType;

	/**
	 * A header cell leaves item null, and a regular cell leaves headerTitle null; both nulls
	 * survive parceling.
	 */
	public GradebookVO(String headTitleString) {
		cellType = STATE_HEADER_CELL;
		headerTitle = headTitleString;
	}

	public GradebookVO(GradebookItem gradebookItem) {
		cellType = STATE_REGULAR_CELL;
		item = gradebookItem;
	}
	
	/**
	 * Reads fields in the order writeToParcel writes them: item first, then headerTitle, then cellType.
	 */
	GradebookVO(Parcel parcel)
	{
		item = parcel.readParcelable(GradebookItem.class.getClassLoader());
		headerTitle = parcel.readString();
		cellType = parcel.readInt();
	}
	
	public static final Parcelable.Creator<GradebookVO> CREATOR = new Parcelable.Creator<GradebookVO>() {
		
		@Override
		public GradebookVO createFromParcel(Parcel source) {
			return new GradebookVO(source);
		}
		
		@Override
		public GradebookVO[] newArray(int size) {
			return new GradebookVO[size];
		}
	};


	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeParcelable(item, flags);
		dest.writeString(headerTitle);
		dest.writeInt(cellType);
	}
}
