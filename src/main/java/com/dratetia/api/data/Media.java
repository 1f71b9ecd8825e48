package com.dratetia.api.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The media attached to a share stream item ("media" of a share stream item): an image, a file or
 * a video link. Stored as the media columns of the ShareStreamItem row; rows without media store
 * the type "unknown".
 */
public class Media implements Parcelable {

	public enum MediaType {
		IMAGE, FILE, VIDEO, UNKNOWN
	}

	/** Type strings written for local posts; the server may send others, see getMediaType. */
	private static final String TYPE_IMAGE = "image";
	private static final String TYPE_FILE = "file";
	private static final String TYPE_VIDEO = "video";
	private static final String TYPE_UNKNOWN = "unknown";

	private String type;
	private String url;
	private String alt;
	private String requestId;
	private String title;
	private String description;
	private String thumbnail;
	private String href;
	private String src;
	private String filename;
	private String uri;
	/** Where the file is on the device; never sent to or received from the server. */
	private Uri localFilePath;

	public Media() {
	}

	/**
	 * Media for a new post of a local file. The file is uploaded by the sync adapter from
	 * localFileUri under filename.
	 */
	public static Media createMediaPost(MediaType type, String filename, Uri localFileUri) {
		Media media = new Media();
		media.type = type == MediaType.IMAGE ? TYPE_IMAGE : TYPE_FILE;
		media.filename = filename;
		media.localFilePath = localFileUri;
		return media;
	}

	/**
	 * Media for a new post of a video link. The sync adapter resolves src into the video's details
	 * before posting.
	 */
	public static Media createMediaVideoPost(String videoUrl) {
		Media media = new Media();
		media.type = TYPE_VIDEO;
		media.src = videoUrl;
		return media;
	}

	/**
	 * Derived from the type string: a type containing "image" or "video" (any case) is an image or
	 * a video, a missing type or "unknown" is UNKNOWN, and any other type is a file.
	 */
	public MediaType getMediaType() {
		if (TextUtils.isEmpty(type) || TYPE_UNKNOWN.equalsIgnoreCase(type)) {
			return MediaType.UNKNOWN;
		}
		String lower = type.toLowerCase();
		if (lower.contains(TYPE_IMAGE)) {
			return MediaType.IMAGE;
		} else if (lower.contains(TYPE_VIDEO)) {
			return MediaType.VIDEO;
		}
		return MediaType.FILE;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAlt() {
		return alt;
	}

	public void setAlt(String alt) {
		this.alt = alt;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * The JSON sends the request id under "id" (the post body writes it there too).
	 */
	public void setId(String id) {
		this.requestId = id;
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

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public Uri getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(Uri localFilePath) {
		this.localFilePath = localFilePath;
	}

	/**
	 * Must read in the order writeToParcel writes. The local path travels as a string, null when
	 * absent.
	 */
	public Media(Parcel parcel) {
		type = parcel.readString();
		url = parcel.readString();
		alt = parcel.readString();
		requestId = parcel.readString();
		title = parcel.readString();
		description = parcel.readString();
		thumbnail = parcel.readString();
		href = parcel.readString();
		src = parcel.readString();
		filename = parcel.readString();
		uri = parcel.readString();
		String path = parcel.readString();
		localFilePath = path == null ? null : Uri.parse(path);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(url);
		dest.writeString(alt);
		dest.writeString(requestId);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(thumbnail);
		dest.writeString(href);
		dest.writeString(src);
		dest.writeString(filename);
		dest.writeString(uri);
		dest.writeString(localFilePath == null ? null : localFilePath.toString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
		public Media createFromParcel(Parcel in) {
			return new Media(in);
		}

		public Media[] newArray(int size) {
			return new Media[size];
		}
	};
}
