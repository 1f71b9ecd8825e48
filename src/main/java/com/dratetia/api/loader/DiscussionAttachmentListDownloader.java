/*
 * Fetches the attachment list for one discussion response on a background thread. A 2xx reply with
 * attachments is written to the content provider as one batch, and the listener then gets the list
 * on the main thread, after both completion and cancellation.
 */
package com.dratetia.api.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.dratetia.api.data.DiscussionResponse;
import com.dratetia.api.data.DiscussionResponseAttachment;
import com.dratetia.api.fetcher.ResponseAttachmentFetcher;
import com.dratetia.api.util.LogUtils;
import com.dratetia.api.util.UriUtil;
import com.tack.android.model.DataResponseModel;

import java.util.ArrayList;

import timber.log.Timber;

public class DiscussionAttachmentListDownloader extends AsyncTask<DiscussionResponse, Void, Boolean> {
	/**
	 * The list passed here is null after an exception and empty after a 2xx reply with no
	 * attachments. Otherwise it is whatever the fetcher returned, including the data of a non-2xx
	 * reply.
	 */
	public interface DiscussionAttachmentListDownloadListener {
		void onAttachmentListLoaded(ArrayList<DiscussionResponseAttachment> attachmentList);
	}

	private static final String TAG = LogUtils.makeLogTag(DiscussionAttachmentListDownloader.class);

	private String mAuthToken;
	private final ContentResolver mContentResolver;
	private DiscussionAttachmentListDownloadListener mListener;
	private ArrayList<DiscussionResponseAttachment> mAttachments;

	public DiscussionAttachmentListDownloader(Context context, final String authToken,
	        DiscussionAttachmentListDownloadListener listener) {
		mAuthToken = authToken;
		mContentResolver = context.getContentResolver();
		mListener = listener;
	}

	@Override
	protected Boolean doInBackground(DiscussionResponse... params) {
		// Only the first argument passed to execute is used.
		DiscussionResponse response = params[0];
		// This URI, built from the thread, topic, response and course ids, is used both by the
		// fetcher and by UriUtil.updateLastFetch.
		Uri uri = DiscussionResponseAttachment.DiscussionResponseAttachmentContract.contentUriForCourse(response.getThreadId(),
		        response.getTopicId(), response.getId(), response.getCourseId());
		ResponseAttachmentFetcher fetcher = new ResponseAttachmentFetcher(uri, mAuthToken,
		        String.valueOf(response.getCourseId()), String.valueOf(response.getThreadId()),
		        String.valueOf(response.getTopicId()), String.valueOf(response.getId()));

		try {
			// Load the object to back the UI
			final DataResponseModel<ArrayList<DiscussionResponseAttachment>> responseModel = fetcher.fetch();
			mAttachments = responseModel.data;

			// If the server throws an error, we don't care
			if (responseModel.responseCode / 100 == 2) {
				UriUtil.updateLastFetch(uri);
				if (mAttachments != null && mAttachments.size() > 0 ) {
					// The operations from saveData are applied together in one applyBatch call
					// against the authority.
					mContentResolver.applyBatch("com.lanrenix.authority", fetcher.saveData());
				} else {
					mAttachments = new ArrayList<DiscussionResponseAttachment>();
				}
				return true;
			}
		} catch (Exception e) {
			Timber.e(e, "Response attachment download failed");
			// Setting null lets the listener tell an exception apart from an empty result.
			mAttachments = null;

		}
		return false;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Even on cancellation the listener is called, with whatever mAttachments holds then,
		// which may still be null.
		mListener.onAttachmentListLoaded(mAttachments);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The Boolean result is not passed on; the listener sees only the list.
		mListener.onAttachmentListLoaded(mAttachments);
	}

}
