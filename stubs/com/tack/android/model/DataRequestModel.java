// Stand-in for the Tack Mobile support library (com.tack.android), which no registry serves:
// only the members this app calls.
package com.tack.android.model;

import android.net.Uri;

/**
 * Describes one HTTP request made by an {@link com.tack.android.loader.AsyncFetcher}: the URI,
 * the method and an optional body with its content type.
 */
public class DataRequestModel {

    public static enum RequestType {
        GET, POST, PUT, DELETE
    }

    /** The URI to request; prepareUri may add parameters to a copy, this one is left as is. */
    public Uri requestURI;

    /** The HTTP method; {@link #setPostDataBytes(byte[])} turns a GET into a POST. */
    public RequestType requestType = RequestType.GET;

    private byte[] mPostDataBytes;

    private String mContentType;

    public DataRequestModel(Uri requestURI) {
        this.requestURI = requestURI;
    }

    /**
     * Sets the request body (may be zero-length). A GET request becomes a POST; a method already
     * set to something else is kept.
     */
    public void setPostDataBytes(byte[] postDataBytes) {
        mPostDataBytes = postDataBytes;
        if (postDataBytes != null && requestType == RequestType.GET) {
            requestType = RequestType.POST;
        }
    }

    public byte[] getPostDataBytes() {
        return mPostDataBytes;
    }

    /** Length of the body in bytes, 0 if there is none. */
    public int getPostDataLength() {
        return mPostDataBytes == null ? 0 : mPostDataBytes.length;
    }

    /** Sent as the Content-Type request header. */
    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public String getContentType() {
        return mContentType;
    }
}
