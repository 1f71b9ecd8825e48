/*
 * Runs one CursorLoader per query whose URI UriUtil.matchUri recognizes, using the matched id as
 * the loader id. Each finished cursor is turned into items by the listener, merged into one list
 * sorted by the items' natural order, and handed back. A ContentObserver on every started query
 * URI calls refresh when content changes. Local broadcasts for fetch start and end move a shared
 * data-state value between not loaded, foreground loading, background loading and loaded. The
 * query list, URI ids and state survive recreation through saveInstanceState and
 * restoreInstanceState, and the host calls destroy to unregister the observer and receivers.
 */
package com.dratetia.api.loader;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.lanrenix.R;
import com.dratetia.api.util.UriUtil;
import com.tack.android.util.QueryArgs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * 
 * Helps ease and run bulk loads. It will keep track of changes it makes to content providers and
 * run a refresh accordingly. It will start the loaders and updates listeners.
 * 
 */
public class BulkLoadWrapper<T extends Comparable<T>> {
	

	private static final boolean DEBUG = false;
	private static final String TAG = "OC.BulkLoadWrapper";
	/** No data has been imported or loaded */
	public static final int DATA_STATE_NOT_LOADED = 0;
	/** The data has started importing or is being loaded with a foreground task */
	public static final int DATA_STATE_LOADING_FOREGROUND = 1;
	/** The data is preloaded and is refreshing from a data source */
	public static final int DATA_STATE_LOADING_BACKGROUND = 2;
	/** The data has been fully loaded, and is ready for consumption */
	public static final int DATA_STATE_LOADED = 3;

	private static final String KEY_CURRENT_STATE = "com.dratetia.api.loader.currentState";
	/**
	 * Serves both as the saved-state key for the whole query list and as the key for the single
	 * QueryArgs in each loader's argument bundle; these are separate bundles, so the reuse does
	 * not collide.
	 */
	private static final String KEY_QUERY_ARGS = "com.dratetia.api.loader.queryArgs";
	private static final String KEY_URI_ID = "uriId";

	/**
	 * processCursorRow is called once per cursor, with the cursor already on its first row, and
	 * returns the items for the whole cursor. onDataLoaded receives the merged, sorted list, and
	 * only when a load changed its size.
	 */
	public static interface BulkLoadWrapperCursorListener<T extends Comparable<T>> {
		public List<T> processCursorRow(int uriId, Cursor cursor);

		public void onDataLoaded(List<T> results);
	}

	private BulkLoadWrapperCursorListener<T> mListener;
	private LoaderManager mLoaderManager;
	private Context mContext;
	private ContentObserver mContentObserver;
	private int currentDataState = DATA_STATE_NOT_LOADED;
	private ArrayList<QueryArgs> mQueryArgs = new ArrayList<QueryArgs>();
	/**
	 * Filled in the same order as mQueryArgs. The ids double as loader ids and as the filter that
	 * decides which broadcasts and loader creations this wrapper handles.
	 */
	ArrayList<Integer> mUriIds = new ArrayList<Integer>();
	/**
	 * Row count of the last finished cursor; fetchStartedReceiver uses a zero here to choose
	 * foreground loading.
	 */
	private int mPreviousLoadCount = 0;
	/**
	 * Items gathered across all loaders; it is null until the first load and is reset to null by
	 * refresh.
	 */
	private ArrayList<T> results;

	/**
	 * State is restored before the observers are registered, so the URIs of restored queries are
	 * observed again. The indicator views may be null if the layout lacks those ids.
	 */
	public BulkLoadWrapper(FragmentActivity activity, Bundle savedInstanceState, BulkLoadWrapperCursorListener<T> listener) {
		this.mListener = listener;
		this.mContext = activity;
		this.mLoaderManager = activity.getSupportLoaderManager();
		this.progressIndicatorForeground = activity.findViewById(R.id.loading_indicator_foreground);
		this.progressIndicatorBackground = activity.findViewById(R.id.loading_indicator_background);
		restoreInstanceState(savedInstanceState);
		initReceiver();
		registerContentObservers();
	}

	/**
	 * findViewById is called directly on getView(), so the fragment's view must already exist when
	 * this runs.
	 */
	public BulkLoadWrapper(Fragment fragment, Bundle savedInstanceState, BulkLoadWrapperCursorListener<T> listener) {
		this.mListener = listener;
		this.mContext = fragment.getActivity();
		this.mLoaderManager = fragment.getLoaderManager();
		this.progressIndicatorForeground = fragment.getView().findViewById(R.id.loading_indicator_foreground);
		this.progressIndicatorBackground = fragment.getView().findViewById(R.id.loading_indicator_background);
		restoreInstanceState(savedInstanceState);
		initReceiver();
		registerContentObservers();
	}

	/**
	 * Only the start receiver is registered here. fetchStartedReceiver registers the end receiver
	 * once a matching fetch begins.
	 */
	private void initReceiver() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
		lbm.registerReceiver(fetchStartedReceiver, new IntentFilter("com.dratetia.api.FETCH_STARTED"));
	}

	private void registerContentObservers() {
		Timber.d("registerContentObservers");
		ContentResolver cr = mContext.getContentResolver();

		// One observer instance is created and reused so that destroy can unregister the same
		// object that was registered.
		if (mContentObserver == null) {
			mContentObserver = generateContentObserver();
		}

		// A restored bundle without the query key leaves mQueryArgs null, so it is replaced with
		// an empty list before iterating.
		if (mQueryArgs == null) {
			mQueryArgs = new ArrayList<QueryArgs>();
		}

		for (QueryArgs qa : mQueryArgs) {
			registerContentObserver(cr, qa.uri);
		}
	}

	private void registerContentObserver(ContentResolver cr, Uri uri) {
		if (uri != null) {
			// notifyForDescendants is true, so changes to URIs below the query URI also reach the
			// observer.
			cr.registerContentObserver(uri, true, mContentObserver);
		}
	}

	private ContentObserver generateContentObserver() {
		// The Handler on the main looper makes onChange, and so refresh and loader restarts, run
		// on the main thread.
		return new ContentObserver(new Handler(mContext.getMainLooper())) {

			@Override
			public void onChange(boolean selfChange) {
				Timber.d("Content Changed. Attempting refresh.");
				refresh();
			}

		};
	}

	/**
	 * Only the queries, ids and state are saved. The item list is not saved; it is rebuilt by the
	 * loaders.
	 */
	public void saveInstanceState(Bundle outState) {
		outState.putInt(KEY_CURRENT_STATE, currentDataState);
		outState.putParcelableArrayList(KEY_QUERY_ARGS, mQueryArgs);
		outState.putIntegerArrayList(KEY_URI_ID, mUriIds);
	}

	public void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			currentDataState = savedInstanceState.getInt(KEY_CURRENT_STATE);
			mQueryArgs = savedInstanceState.getParcelableArrayList(KEY_QUERY_ARGS);
			mUriIds = savedInstanceState.getIntegerArrayList(KEY_URI_ID);
			// Only mUriIds is null-guarded here; a null mQueryArgs is handled later in
			// registerContentObservers.
			if (mUriIds == null) {
				mUriIds = new ArrayList<Integer>();
			}
		}
	}

	public int currentDataState() {
		return currentDataState;
	}

	private void setCurrentDataState(int newState) {
		currentDataState = newState;
	}

	public void start(Uri dataUri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		start(new QueryArgs(dataUri, projection, selection, selectionArgs, sortOrder));
	}

	/**
	 * This replaces any earlier query and id lists. Unrecognized URIs are logged and skipped, so
	 * -1 never enters mUriIds. For example, with three queries where the second URI is
	 * unrecognized, only two loaders start, using the first and third ids.
	 */
	public void start(QueryArgs... queryArgs) {
		if (mListener == null) {
			throw new NullPointerException("Can't start loading without a listener");
		}

		ContentResolver cr = mContext.getContentResolver();

		mQueryArgs = new ArrayList<QueryArgs>(queryArgs.length);
		mUriIds = new ArrayList<Integer>(queryArgs.length);
		for (QueryArgs qa : queryArgs) {
			// Two queries whose URIs match the same id share one loader id, and initLoader reuses
			// an existing loader for that id instead of building one from the new arguments.
			int uriId = UriUtil.matchUri(qa.uri);
			if (uriId == -1) {
				Timber.e("Data URI not recognized. " + qa.uri);
				continue;
			}

			Timber.d("Starting cursor lorder for URI :: " + uriId);
			mUriIds.add(uriId);
			mQueryArgs.add(qa);
			registerContentObserver(cr, qa.uri);
			Bundle args = new Bundle();
			args.putParcelable(KEY_QUERY_ARGS, qa);
			@SuppressWarnings("unchecked")
			Loader<Cursor> loader = (Loader<Cursor>) mLoaderManager.initLoader(uriId, args, dataLoaderCallbacks);
			// forceLoad makes a reused loader query again instead of only redelivering its last
			// cursor.
			loader.forceLoad();
		}
	}

	public void refresh() {
		Timber.d("refresh()");
		if (mListener == null) {
			throw new NullPointerException("Can't start loading with a listener");
		}

		if (mQueryArgs == null) {
			Timber.d("LoaderWrapper can't refresh without QueryArgs");
			return;
		}
		// With results null, the next updateResults starts a fresh list instead of appending to
		// rows from the earlier load.
		results = null;

		if (currentDataState == DATA_STATE_LOADING_BACKGROUND && currentDataState == DATA_STATE_LOADING_FOREGROUND) {
			for (QueryArgs qa : mQueryArgs) {
				// The query is copied so that the stored query stays unchanged while the loader's
				// request carries forceFetch=true, which onLoadFinished strips again with
				// UriUtil.removeForceSync.
				QueryArgs refreshArgs = new QueryArgs(qa);
				refreshArgs.uri = refreshArgs.uri.buildUpon().appendQueryParameter("forceFetch", "true").build();
				int uriId = UriUtil.matchUri(refreshArgs.uri);
				if (uriId == -1) {
					Timber.e("Data URI not recognized. " + refreshArgs.uri);
					continue;
				}

				mUriIds.add(uriId);
				mQueryArgs.add(refreshArgs);

				Bundle args = new Bundle();
				args.putParcelable(KEY_QUERY_ARGS, refreshArgs);
				// restartLoader discards the loader for this id and builds a new one through
				// onCreateLoader with these arguments. The id is in mUriIds, so onCreateLoader
				// does not return null.
				Loader<Cursor> loader = mLoaderManager.restartLoader(uriId, args, dataLoaderCallbacks);
				loader.forceLoad();
			}
		} else {
			Timber.d("LoaderWrapper won't refresh when it is already loading");
			return;
		}
	}

	/**
	 * Every tracked loader is destroyed and the state is marked loaded. The query and id lists are
	 * kept, so saveInstanceState still records them.
	 */
	public void cancel() {
		if (mListener == null) {
			Timber.d("Cancelling without a listener");
		}

		for (Integer uriId : mUriIds) {
			mLoaderManager.destroyLoader(uriId);
		}
		setCurrentDataState(DATA_STATE_LOADED);

	}

	private LoaderManager.LoaderCallbacks<Cursor> dataLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			CursorLoader loader = null;

			// Ids not in mUriIds get a null loader, so start adds the id before it calls
			// initLoader.
			if (mUriIds.contains(id)) {
				QueryArgs q = args.getParcelable(KEY_QUERY_ARGS);
				loader = new CursorLoader(mContext, q.uri, q.projection, q.selection, q.selectionArgs, q.sortOrder);
			}

			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			Timber.d("onLoadFinished");

			// No clean up
			if (data.isClosed()) {
				return;
			}

			// The cast holds because onCreateLoader only builds CursorLoader instances.
			CursorLoader cl = (CursorLoader) loader;

			// update stored state and uri for preventing loops
			Uri cleanUri = UriUtil.removeForceSync(cl.getUri());
			// Writing the cleaned URI back means the next load this CursorLoader runs by itself,
			// such as after a content change, queries without the force flag.
			cl.setUri(cleanUri);

			// set current states
			mPreviousLoadCount = data != null ? data.getCount() : 0;
			// Only a non-empty cursor changes the state. Foreground becomes background, so cached
			// rows show while a fetch continues, and any other state becomes loaded. For example,
			// FOREGROUND with a 12-row cursor becomes BACKGROUND. An empty cursor leaves
			// NOT_LOADED in place, so a later fetch start can still choose foreground.
			if (mPreviousLoadCount > 0) {
				// just being told to update in the form of a new intent (data
				// loaded before)
				if (currentDataState == DATA_STATE_LOADING_FOREGROUND) {
					setCurrentDataState(BulkLoadWrapper.DATA_STATE_LOADING_BACKGROUND);
				} else {
					setCurrentDataState(BulkLoadWrapper.DATA_STATE_LOADED);
				}
			}

			// The id comes from the cleaned URI, so it matches the id the query was started under
			// and is passed to processCursorRow.
			int uriId = UriUtil.matchUri(cleanUri);
			// load list
			updateResults(uriId, data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Only the state is reset; items already in results stay.
			setCurrentDataState(BulkLoadWrapper.DATA_STATE_NOT_LOADED);
		}
	};

	BroadcastReceiver fetchStartedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int uriId = intent.getIntExtra("com.dratetia.api.EXTRA_URI_ID", -1);
			// The default -1 never matches, because start never adds -1 to mUriIds.
			if (mUriIds.contains(uriId)) {
				Timber.d("fetchStartedReceiver : " + uriId);
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

				// The receiver swaps itself for the end receiver, so after a matching start it
				// stops receiving start broadcasts.
				lbm.unregisterReceiver(fetchStartedReceiver);
				lbm.registerReceiver(fetchEndedReceiver, new IntentFilter("com.dratetia.api.FETCH_ENDED"));

				// Foreground loading is chosen only when nothing has loaded and the last cursor
				// was empty. Otherwise rows are already available: for example, LOADED after a
				// 5-row cursor becomes BACKGROUND.
				if (currentDataState == DATA_STATE_NOT_LOADED && mPreviousLoadCount == 0) {
					setCurrentDataState(DATA_STATE_LOADING_FOREGROUND);
				} else {
					setCurrentDataState(DATA_STATE_LOADING_BACKGROUND);
				}
			}
		}
	};

	BroadcastReceiver fetchEndedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int uriId = intent.getIntExtra("com.dratetia.api.EXTRA_URI_ID", -1);
			if (mUriIds.contains(uriId)) {
				Timber.d("fetchEndedReceiver : " + uriId);
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

				lbm.unregisterReceiver(fetchEndedReceiver);

				setCurrentDataState(DATA_STATE_LOADED);
			}
		}
	};

	private View progressIndicatorForeground;
	private View progressIndicatorBackground;

	/**
	 * Appends this cursor's items to the shared list, sorts the whole list again, closes the
	 * cursor, and notifies the listener only if the size changed. For example, 4 existing items
	 * plus 3 new ones give 7 and one callback. An empty cursor adds nothing and causes no
	 * callback.
	 */
	private void updateResults(int uriId, Cursor data) {
		if (results == null) {
			results = new ArrayList<T>();
		}
		int oldCount = results.size();
		if (data.moveToFirst()) {
			// The cursor's row count is only a capacity estimate, because processCursorRow may
			// return a different number of items.
			results.ensureCapacity(data.getCount() + oldCount);
			List<T> rows = mListener.processCursorRow(uriId, data);
			results.addAll(rows);
			// Sorting the whole list merges items from every loader into one natural order,
			// whichever loader finished first.
			Collections.sort(results);
		}
		// Closing here means that if the loader redelivers this same cursor, it arrives closed,
		// and onLoadFinished returns early.
		data.close();
		if (mListener != null && results.size() != oldCount) {
			// The listener gets a read-only view backed by results, so it reflects later appends
			// until refresh replaces the list.
			mListener.onDataLoaded(Collections.unmodifiableList(results));
		}
	}

	/**
	 * Unregisters the content observer and the fetch receivers. The host calls this when it is
	 * destroyed, so that nothing keeps reacting for it or holds its context and loaders.
	 */
	public void destroy() {
		// Both receivers are unregistered because either one may be the one currently registered,
		// depending on whether a matching fetch has started.
		mContext.getContentResolver().unregisterContentObserver(mContentObserver);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
		lbm.unregisterReceiver(fetchStartedReceiver);
		lbm.unregisterReceiver(fetchEndedReceiver);
	}

	private void hideIndicators() {
		hideIndicator(progressIndicatorForeground);
		hideIndicator(progressIndicatorBackground);
	}

	private void showIndicator(View indicator) {
		if (indicator != null) {
			indicator.setVisibility(View.VISIBLE);
		}
	}

	private void hideIndicator(View indicator) {
		if (indicator != null) {
			// INVISIBLE keeps the view's layout space, unlike GONE.
			indicator.setVisibility(View.INVISIBLE);
		}
	}
}
