/*
 * Uploads one local file as a multipart form POST and records the server-assigned id on the
 * attachment object. The constructor fixes the upload URL from the course, basket and message ids.
 * fetch reads the file through the content resolver from the attachment's local URI, streams it
 * into a single part named attachment, and reads the status code and Location header.
 * updateAttachment then writes the id, the location and a clean flag onto the same
 * DropboxAttachment the caller passed in, which fetch also returns.
 */
package com.dratetia.api.fetcher;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratetia.api.data.DiscussionResponseAttachment;
import com.dratetia.api.data.DropboxAttachment;
import com.dratetia.api.util.APIUtil;
import com.dratetia.api.util.HttpUtil;
import com.tack.android.model.DataResponseModel;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import timber.log.Timber;

public class DropboxAttachmentPostFetcher implements IPearsonDataFetcher {

	private String mUploadUrl;
	private String mAuthToken;
	private Uri mLocalFileUri;
	private DropboxAttachment mDropboxAttachment;
	private Context mContext;

	private final static String HEADER_AUTH_KEY = "X-Authorization";
	/**
	 * The %s is replaced by the auth token in fetch, and the result is sent under HEADER_AUTH_KEY.
	 */
	private final static String HEADER_AUTH_VALUE_PART = "Access_Token access_token=%s";

	public DropboxAttachmentPostFetcher(String authToken, String courseId, String basketId, String messageId, DropboxAttachment attachment, Context context) {

		mUploadUrl = APIUtil.getDropboxAttachmentPostUrl(courseId, basketId, messageId).toString();
		mAuthToken = authToken;
		mDropboxAttachment = attachment;
		mContext = context;
	}
	
	
	
	@Override
	public DataResponseModel<DropboxAttachment> fetch() {

		// The local URI is read at fetch time rather than in the constructor, so a path set on the
		// attachment after construction is still used.
		mLocalFileUri = mDropboxAttachment.getLocalFilePath();
		
		
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// The server splits the body on this boundary, so it must not occur in the file bytes or
		// the part headers; it appears in the Content-Type header, the opening delimiter and the
		// closing delimiter.
		String boundary =  "0xKhTmLbOuNdArY";
		String mimeType = "application/octet-stream";

		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		InputStream inputStream = null;
		try {
			URL url = new URL(mUploadUrl);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			conn.addRequestProperty(HEADER_AUTH_KEY, String.format(HEADER_AUTH_VALUE_PART, mAuthToken));

			dos = new DataOutputStream(conn.getOutputStream());

			// Body layout: opening delimiter, part headers, blank line, raw file bytes, CRLF, then
			// the closing delimiter with two trailing hyphens.
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			// The part headers are sent as UTF-8, so a non-ASCII name keeps its characters.
			dos.write(("Content-Disposition: form-data; name=\"attachment\";filename=\"" + mDropboxAttachment.getName() + "\"" + lineEnd + "Content-Type: " + mimeType + lineEnd).getBytes("UTF-8"));
			dos.writeBytes(lineEnd);

			// create a buffer of maximum size
			inputStream = mContext.getContentResolver().openInputStream(mLocalFileUri);

			final int maxBufferSize = 1024;
			// Chunks are at most 1024 bytes, read into a 1024-byte buffer until the end of the
			// stream. An empty file makes the loop write nothing.
			int bufferSize = maxBufferSize;
			final byte[] buffer = new byte[bufferSize];

			// read file and write it into form...
			int bytesRead = inputStream.read(buffer, 0, bufferSize);

			while (bytesRead > 0){
				dos.write(buffer, 0, bytesRead);
				bytesRead = inputStream.read(buffer, 0, bufferSize);
			}

			dos.writeBytes(lineEnd);
			// The trailing two hyphens mark the last part; without them the multipart body would
			// be unterminated.
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			//close streams
			inputStream.close();

			// Flushing before getResponseCode makes sure the whole body has been written before
			// the response is read.
			dos.flush();

			// Responses from the server (code and message)
			final int serverResponseCode = conn.getResponseCode();
			final String serverResponseMessage = conn.getResponseMessage();
			
			// Names the created attachment; null when the server sends no Location header.
			final String location = conn.getHeaderField("Location");


			dos.close();

			// Called whatever the status code, but the attachment only changes when a Location
			// header is present.
			updateAttachment(location);
			
			final DataResponseModel<DropboxAttachment> model = new DataResponseModel<DropboxAttachment>();
			model.data = mDropboxAttachment;
			model.resultType = DataResponseModel.ResultType.SUCCESS;
			// SUCCESS is set for any status, so the real outcome is carried by responseCode.
			model.responseCode = serverResponseCode;
			
			return model;
			
		} catch (MalformedURLException ex) {
			Timber.e(ex, "URL error: " + ex.getMessage());
		} catch (IOException ioe) {
			Timber.e(ioe, "IO error: " + ioe.getMessage());
		} finally {
			// The finally releases the streams and the connection on both the return path and the
			// error paths.
			HttpUtil.closeQuietly(inputStream);
			HttpUtil.closeQuietly(dos);
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Reached only after a URL or I/O error, so callers get null instead of a model.
		return null;
	}



	/**
	 * Parses a JSON body with an attachments array and returns its first element, or null when the
	 * array is absent or parsing fails; the stream is closed in every case.
	 */
	private DiscussionResponseAttachment handleResponseStream(InputStream responseStream) {

		DiscussionResponseAttachment attachment = null;

		try {
			final ObjectMapper objMapper = new ObjectMapper();
			objMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			final Response response = objMapper.readValue(responseStream, Response.class);

			if (response.attachments != null) {
				attachment = response.attachments.get(0);
			}

		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				responseStream.close();
			} catch (IOException e) { }
		}

		return attachment;
	}

	
	/**
	 * An empty or null location leaves the attachment untouched. Example: a location ending in
	 * /attachments/42 sets the id to 42, stores the full location as the content URL and clears
	 * the dirty flag. A last segment that is not a number throws NumberFormatException.
	 */
	private void updateAttachment(String attachmentLocation) {
		if (!TextUtils.isEmpty(attachmentLocation)) {
			final Uri attachmentLocationUri = Uri.parse(attachmentLocation);
			final long id = Long.parseLong(attachmentLocationUri.getLastPathSegment());
			mDropboxAttachment.setId(id);
			mDropboxAttachment.setContentUrl(attachmentLocation);
			mDropboxAttachment.setDirty(false);
		}
	}

	@Override
	public void handleFailure() {
		
	}
	
	@Override
	public ArrayList<ContentProviderOperation> saveData() {
		return null;
	}

	/**
	 * Jackson target for handleResponseStream; only the attachments array is mapped.
	 */
	private static class Response {

		public ArrayList<DiscussionResponseAttachment> attachments;

	}

	

}
