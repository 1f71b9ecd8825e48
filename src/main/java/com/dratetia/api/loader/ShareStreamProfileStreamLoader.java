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
 * Loads one page (ShareStreamFetcher.ITEMS_PER_PAGE items) of one person's share stream posted
 * before a date. Nothing is saved; the caller stores the items. Runs on forceLoad only.
 *
 * The result is null when the fetch fails.
 */
public class ShareStreamProfileStreamLoader extends AsyncTaskLoader<ArrayList<ShareStreamItem>> {

	private final String mPersonaId;
	private final String mAuthToken;
	private final long mBeforeDate;

	/**
	 * @param personaId  the person whose posts are loaded
	 * @param authToken  the Manhattan auth token
	 * @param beforeDate only items older than this time (GMT milliseconds) are loaded; a negative
	 *                   value means now
	 */
	public ShareStreamProfileStreamLoader(Context context, String personaId, String authToken, long beforeDate) {
		super(context);
		mPersonaId = personaId;
		mAuthToken = authToken;
		mBeforeDate = beforeDate;
	}

	@Override
	public ArrayList<ShareStreamItem> loadInBackground() {
		try {
			// The fetcher reads the date from the query parameters of its base URI.
			Uri baseUri = ShareStreamItem.ShareStreamItemContract.CONTENT_URI.buildUpon()
					.appendQueryParameter(ShareStreamItem.ShareStreamItemContract.SHARED_DATE, String.valueOf(mBeforeDate))
					.build();
			ShareStreamFetcher fetcher = ShareStreamFetcher.newInstancePersonDetail(getContext(), baseUri, mAuthToken,
					null, mPersonaId);
			DataResponseModel<ArrayList<ShareStreamItem>> response = fetcher.fetch();
			return response != null ? response.data : null;
		} catch (Exception e) {
			Timber.e(e, "Error loading share stream of " + mPersonaId);
			return null;
		}
	}
}
