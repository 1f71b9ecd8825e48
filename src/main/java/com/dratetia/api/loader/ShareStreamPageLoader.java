package com.dratetia.api.loader;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.dratetia.api.data.ShareStreamItem;
import com.dratetia.api.fetcher.ShareStreamFetcher;
import com.tack.android.model.DataResponseModel;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Loads one page (ShareStreamFetcher.ITEMS_PER_PAGE items) of the share stream posted before a
 * date: the user's own stream, or a course group's stream when a group is given. Nothing is
 * saved; the caller stores the items. Runs on forceLoad only.
 *
 * The result is null when the fetch fails.
 */
public class ShareStreamPageLoader extends AsyncTaskLoader<ArrayList<ShareStreamItem>> {

	private final long mBeforeDate;
	private final String mAuthToken;
	private final String mGroupId;

	/**
	 * @param beforeDate only items older than this time (GMT milliseconds) are loaded; a negative
	 *                   value means now
	 * @param authToken  the Manhattan auth token
	 * @param groupId    the course group ("course_<id>"), or null for the user's own stream
	 */
	public ShareStreamPageLoader(Context context, long beforeDate, String authToken, String groupId) {
		super(context);
		mBeforeDate = beforeDate;
		mAuthToken = authToken;
		mGroupId = groupId;
	}

	@Override
	public ArrayList<ShareStreamItem> loadInBackground() {
		try {
			// The fetcher reads the date and group from the query parameters of its base URI.
			Uri.Builder builder = ShareStreamItem.ShareStreamItemContract.CONTENT_URI.buildUpon();
			if (mBeforeDate >= 0) {
				builder.appendQueryParameter(ShareStreamItem.ShareStreamItemContract.SHARED_DATE, String.valueOf(mBeforeDate));
			}
			ShareStreamFetcher fetcher;
			if (mGroupId != null) {
				builder.appendQueryParameter(ShareStreamItem.ShareStreamItemContract.GROUPS, mGroupId);
				fetcher = ShareStreamFetcher.newInstanceCourse(getContext(), builder.build(), mAuthToken, null);
			} else {
				fetcher = ShareStreamFetcher.newInstance(getContext(), builder.build(), mAuthToken, null);
			}
			DataResponseModel<ArrayList<ShareStreamItem>> response = fetcher.fetch();
			return response != null ? response.data : null;
		} catch (Exception e) {
			Timber.e(e, "Error loading share stream page");
			return null;
		}
	}
}
