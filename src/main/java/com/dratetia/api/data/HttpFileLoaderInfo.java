/*
 * Holds a remote java.net.URL, a local android.net.Uri and a content-type string through plain
 * getters and setters with no checks, so any of the three is null until set.
 */
package com.dratetia.api.data;

import android.net.Uri;

import java.net.URL;

/**
 * Simple POJO holding a remote location, a local location and a content type.
 *
 */
public class HttpFileLoaderInfo {

	private String contentType;
	private URL contentRemoteUrl;
	private Uri contentLocalUri;
	
	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public URL getContentRemoteUrl() {
		return contentRemoteUrl;
	}

	public void setContentRemoteUrl(URL contentRemoteUrl) {
		this.contentRemoteUrl = contentRemoteUrl;
	}

	public Uri getContentLocalUri() {
		return contentLocalUri;
	}

	public void setContentLocalUri(Uri contentLocalUri) {
		this.contentLocalUri = contentLocalUri;
	}
}
