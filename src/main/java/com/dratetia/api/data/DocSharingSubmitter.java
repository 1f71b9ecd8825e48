package com.dratetia.api.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The "submitter" of a doc sharing document. Only the name is stored with the document.
 */
public class DocSharingSubmitter implements Parcelable {

	private String id;
	private String name;

	public DocSharingSubmitter() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Must read in the order writeToParcel writes: id, then name.
	 */
	public DocSharingSubmitter(Parcel parcel) {
		id = parcel.readString();
		name = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<DocSharingSubmitter> CREATOR = new Parcelable.Creator<DocSharingSubmitter>() {
		public DocSharingSubmitter createFromParcel(Parcel in) {
			return new DocSharingSubmitter(in);
		}

		public DocSharingSubmitter[] newArray(int size) {
			return new DocSharingSubmitter[size];
		}
	};
}
