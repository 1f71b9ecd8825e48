package com.dratetia.api.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a "links" JSON array: {"href": ..., "rel": ...}.
 */
public class Link implements Parcelable {

	private String rel;
	private String href;

	public Link() {
	}

	public String getRel() {
		return rel;
	}

	public void setRel(String rel) {
		this.rel = rel;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	/**
	 * The href parsed as a Uri, or null when there is no href.
	 */
	public Uri getUri() {
		return href != null ? Uri.parse(href) : null;
	}

	/**
	 * Must read in the order writeToParcel writes: rel, then href.
	 */
	public Link(Parcel parcel) {
		rel = parcel.readString();
		href = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(rel);
		dest.writeString(href);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Link> CREATOR = new Parcelable.Creator<Link>() {
		public Link createFromParcel(Parcel in) {
			return new Link(in);
		}

		public Link[] newArray(int size) {
			return new Link[size];
		}
	};
}
