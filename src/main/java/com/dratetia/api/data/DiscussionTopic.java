package com.dratetia.api.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A threaded discussion topic ("topic" of a user topic, "threadedDiscussionTopic" of a
 * notification). Stored as columns of the DiscussionTopic row; UserDiscussionTopic reads and writes
 * the fields directly.
 */
public class DiscussionTopic implements Parcelable {

	long id;
	String title;
	String description;
	int orderNumber;
	ContainerInfo containerInfo;

	public DiscussionTopic() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(int orderNumber) {
		this.orderNumber = orderNumber;
	}

	public ContainerInfo getContainerInfo() {
		return containerInfo;
	}

	public void setContainerInfo(ContainerInfo containerInfo) {
		this.containerInfo = containerInfo;
	}

	/**
	 * Must read in the order writeToParcel writes. The container info is a nested Parcelable and
	 * may be null.
	 */
	public DiscussionTopic(Parcel parcel) {
		id = parcel.readLong();
		title = parcel.readString();
		description = parcel.readString();
		orderNumber = parcel.readInt();
		containerInfo = parcel.readParcelable(ContainerInfo.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeInt(orderNumber);
		dest.writeParcelable(containerInfo, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<DiscussionTopic> CREATOR = new Parcelable.Creator<DiscussionTopic>() {
		public DiscussionTopic createFromParcel(Parcel in) {
			return new DiscussionTopic(in);
		}

		public DiscussionTopic[] newArray(int size) {
			return new DiscussionTopic[size];
		}
	};
}
