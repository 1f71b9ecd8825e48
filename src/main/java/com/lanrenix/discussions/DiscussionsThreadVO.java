package com.lanrenix.discussions;

import android.os.Parcel;
import android.os.Parcelable;

import com.dratetia.api.data.DiscussionThread;

/**
 * Value object representing a discussions thread list cell.
 *
 */
public class DiscussionsThreadVO implements Parcelable {

	public static final String KEY_DISCUSSIONS_THREAD_VO = "com.perasoned.ecollege.openclass.discussions.DiscussionsThreadVO";
	
	/* Header cells. */
	public static final int STATE_HEADER_CELL = 0;
	/* Row cells. */
	public static final int STATE_REGULAR_CELL = 1;

	/* State for the view.
	 * 
	 * <li><strong>0</strong> - Header cell.</li>
	 * <li><strong>1</strong> - Regular data row.</li>
	 */
	public int cellType = STATE_HEADER_CELL;
	/** Holds a section header value. Only valid when state is <code>STATE_HEADER_CELL</code>. */
	public String header;
	/** Holds a title. Only valid when STATE is <code>STATE_REGULAR_CELL</code>. */
	public String title;
	/**  Holds a data thread. Only valid when STATE is <code>STATE_REGULAR_CELL</code>. */
	public DiscussionThread thread;
	
	/**
	 * Header cells leave thread and title null.
	 */
	public DiscussionsThreadVO(final String header) {
		this.cellType = STATE_HEADER_CELL;
		this.header = header;
	}
	
	/**
	 * Regular cells leave header null.
	 */
	public DiscussionsThreadVO(final DiscussionThread data, final String title) {
		this.cellType = STATE_REGULAR_CELL;
		this.thread = data;
		this.title = title;
	}
	
	/**
	 * Fields are read in the same order writeToParcel writes them: thread, header, title,
	 * cellType. Changing either method means changing the other.
	 */
	DiscussionsThreadVO(final Parcel parcel) {
		this.thread = parcel.readParcelable(DiscussionThread.class.getClassLoader());
		this.header = parcel.readString();
		this.title = parcel.readString();
		this.cellType = parcel.readInt();
	}
	
	@Override
	public int describeContents() {		
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeParcelable(thread, flags);
		dest.writeString(header);
		dest.writeString(title);
		dest.writeInt(cellType);
	}

	public static final Parcelable.Creator<DiscussionsThreadVO> CREATOR = new Parcelable.Creator<DiscussionsThreadVO>()
	{

		@Override
		public DiscussionsThreadVO createFromParcel(final Parcel source) {
			return new DiscussionsThreadVO(source);
		}

		@Override
		public DiscussionsThreadVO[] newArray(final int size) {
			return new DiscussionsThreadVO[size];
		}
	};

}
