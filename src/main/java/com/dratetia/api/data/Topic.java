package com.dratetia.api.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The discussion topic a share stream item was posted in ("topic" of a share stream item). Stored
 * as the topic columns of the ShareStreamItem row.
 */
public class Topic implements Parcelable {

	/**
	 * Kept as text, the way the JSON and the cursor hand it in; getId parses it.
	 */
	private String id;
	private String title;
	private String content;

	public Topic() {
	}

	/**
	 * The id as a number, or -1 when none is set. An id that is not numeric throws
	 * NumberFormatException.
	 */
	public long getId() {
		return TextUtils.isEmpty(id) ? -1 : Long.parseLong(id);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Must read in the order writeToParcel writes.
	 */
	public Topic(Parcel parcel) {
		id = parcel.readString();
		title = parcel.readString();
		content = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(content);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>() {
		public Topic createFromParcel(Parcel in) {
			return new Topic(in);
		}

		public Topic[] newArray(int size) {
			return new Topic[size];
		}
	};
}
