package com.dratetia.api.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;

import com.dratetia.api.util.UriUtil;
import com.tack.android.util.QueryArgs;

import java.util.WeakHashMap;

import timber.log.Timber;

/**
 * Runs one content provider query for a fragment or activity through a CursorLoader and hands
 * every cursor to a listener. The provider's query asks PearsonDataService to fetch the data from
 * the server; the wrapper follows that fetch through the service's FETCH_STARTED / FETCH_ENDED
 * local broadcasts, and queries again when the content changes.
 *
 * Each wrapper of one host uses its own loader id, and its own keys in a saved state bundle, so
 * several wrappers can share a host and a bundle. Ids are handed out in creation order, starting
 * at FIRST_LOADER_ID, so a recreated host that creates its wrappers in the same order gets the
 * same ids back.
 */
public class LoadWrapper {

	/** No data has been imported or loaded */
	public static final int DATA_STATE_NOT_LOADED = 0;
	/** The data has started importing or is being loaded with a foreground task */
	public static final int DATA_STATE_LOADING_FOREGROUND = 1;
	/** The data is preloaded and is refreshing from a data source */
	public static final int DATA_STATE_LOADING_BACKGROUND = 2;
	/** The data has been fully loaded, and is ready for consumption */
	public static final int DATA_STATE_LOADED = 3;

	/**
	 * Hosts use loader ids 0 and 1 for their own loaders, so the wrappers' ids start above them.
	 */
	private static final int FIRST_LOADER_ID = 100;

	private static final String KEY_CURRENT_STATE = "com.dratetia.api.loader.LoadWrapper.currentState.";
	private static final String KEY_QUERY_ARGS = "com.dratetia.api.loader.LoadWrapper.queryArgs.";
	private static final String ARG_QUERY_ARGS = "com.dratetia.api.loader.LoadWrapper.queryArgs";

	/** Next loader id per host. Weak keys, so a destroyed host is dropped. */
	private static final WeakHashMap<Object, Integer> sNextLoaderIds = new WeakHashMap<Object, Integer>();

	public interface LoadWrapperCursorListener {
		/**
		 * Receives every loaded cursor, possibly empty. The listener may close it.
		 */
		void onCursorLoaded(Cursor cursor);
	}

	public interface LoadWrapperListener extends LoadWrapperCursorListener {
		/** A server fetch for the query's data has started. */
		void onFetchStart();

		/** The server fetch has ended, whether or not it succeeded. */
		void onFetchEnded();
	}

	/**
	 * The query currently loaded, null before start. A force fetch marker is removed once the
	 * first cursor of the query is delivered.
	 */
	public QueryArgs queryArgs;

	private final Fragment mFragment;
	private final FragmentActivity mActivity;
	private final LoadWrapperCursorListener mListener;
	private final int mLoaderId;

	private int currentDataState = DATA_STATE_NOT_LOADED;
	private int mUriId = -1;
	private int mPreviousLoadCount = 0;
	private boolean mRegistered = false;
	/** True once a server fetch for the current query has ended. */
	private boolean mFetchEnded = false;
	/**
	 * True from start or refresh until the query's first cursor is delivered. Until then the
	 * provider may not have run the query, so a requery must not replace it with a local one, or
	 * the fetch that the query asks for would be lost.
	 */
	private boolean mAwaitingFirstCursor = false;
	/** Content changed while awaiting the first cursor: requery once it is delivered. */
	private boolean mRequeryPending = false;
	private ContentObserver mContentObserver;

	public LoadWrapper(Fragment fragment, Bundle savedInstanceState, LoadWrapperCursorListener listener) {
		this(fragment, null, savedInstanceState, listener);
	}

	public LoadWrapper(FragmentActivity activity, Bundle savedInstanceState, LoadWrapperCursorListener listener) {
		this(null, activity, savedInstanceState, listener);
	}

	private LoadWrapper(Fragment fragment, FragmentActivity activity, Bundle savedInstanceState,
			LoadWrapperCursorListener listener) {
		mFragment = fragment;
		mActivity = activity;
		mListener = listener;
		mLoaderId = nextLoaderId(fragment != null ? fragment : activity);
		restoreInstanceState(savedInstanceState);
	}

	private static int nextLoaderId(Object host) {
		Integer next = sNextLoaderIds.get(host);
		int id = next != null ? next : FIRST_LOADER_ID;
		sNextLoaderIds.put(host, id + 1);
		return id;
	}

	/**
	 * The host's context and loader manager are looked up when needed, since a fragment may not be
	 * attached yet when the wrapper is created.
	 */
	private Context getContext() {
		return mFragment != null ? mFragment.getActivity() : mActivity;
	}

	private LoaderManager getLoaderManager() {
		return mFragment != null ? mFragment.getLoaderManager() : mActivity.getSupportLoaderManager();
	}

	public void saveInstanceState(Bundle outState) {
		outState.putInt(KEY_CURRENT_STATE + mLoaderId, currentDataState);
		outState.putParcelable(KEY_QUERY_ARGS + mLoaderId, queryArgs);
	}

	/**
	 * Restores this wrapper's own state. When data had been loaded, the query is resumed, so a
	 * caller that only starts while currentDataState() is DATA_STATE_NOT_LOADED still gets its
	 * cursor.
	 */
	private void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState == null || !savedInstanceState.containsKey(KEY_CURRENT_STATE + mLoaderId)) {
			return;
		}
		currentDataState = savedInstanceState.getInt(KEY_CURRENT_STATE + mLoaderId);
		queryArgs = savedInstanceState.getParcelable(KEY_QUERY_ARGS + mLoaderId);
		if (queryArgs == null) {
			currentDataState = DATA_STATE_NOT_LOADED;
		} else if (currentDataState != DATA_STATE_NOT_LOADED) {
			mUriId = UriUtil.matchUri(queryArgs.uri);
			register();
			getLoaderManager().initLoader(mLoaderId, loaderArgs(), mLoaderCallbacks);
		}
	}

	public int currentDataState() {
		return currentDataState;
	}

	/**
	 * True while a server fetch for the query runs, or while one is still to come: none has ended
	 * since the query started and the provider will ask for one.
	 */
	public boolean willFetch() {
		if (queryArgs == null) {
			return false;
		}
		return currentDataState == DATA_STATE_LOADING_FOREGROUND
				|| currentDataState == DATA_STATE_LOADING_BACKGROUND
				|| (!mFetchEnded && UriUtil.uriWillFetch(queryArgs.uri));
	}

	public void start(Uri dataUri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		start(new QueryArgs(dataUri, projection, selection, selectionArgs, sortOrder));
	}

	public void start(QueryArgs queryArgs) {
		start(queryArgs, false);
	}

	/**
	 * Replaces any earlier query of this wrapper. With forceFetch the server is asked for the data
	 * even if it was fetched recently.
	 */
	public void start(QueryArgs args, boolean forceFetch) {
		if (mListener == null) {
			throw new NullPointerException("Can't start loading without a listener");
		}
		QueryArgs qa = new QueryArgs(args);
		if (forceFetch) {
			qa.uri = UriUtil.addForceSync(UriUtil.removeForceSync(qa.uri));
		}
		queryArgs = qa;
		mUriId = UriUtil.matchUri(qa.uri);
		if (mUriId == -1) {
			Timber.e("Data URI not recognized. " + qa.uri);
		}
		currentDataState = DATA_STATE_NOT_LOADED;
		mPreviousLoadCount = 0;
		mFetchEnded = false;
		mAwaitingFirstCursor = true;
		mRequeryPending = false;

		unregister();
		register();
		getLoaderManager().restartLoader(mLoaderId, loaderArgs(), mLoaderCallbacks);
	}

	/**
	 * Queries again and makes the provider fetch the data from the server, even if it was fetched
	 * recently.
	 */
	public void refresh() {
		if (queryArgs == null) {
			Timber.d("LoadWrapper can't refresh without QueryArgs");
			return;
		}
		queryArgs.uri = UriUtil.addForceSync(UriUtil.removeForceSync(queryArgs.uri));
		mFetchEnded = false;
		mAwaitingFirstCursor = true;
		mRequeryPending = false;
		register();
		getLoaderManager().restartLoader(mLoaderId, loaderArgs(), mLoaderCallbacks);
	}

	/**
	 * Runs the local query again. The provider is not asked to fetch, so saving fetched data,
	 * which triggers this, can't start another fetch.
	 * Before the query's first cursor arrives, it runs once that cursor is delivered.
	 */
	public void requery() {
		// A fragment host that has left its activity (e.g. a pager page) has no loader manager.
		if (queryArgs == null || (mFragment != null && !mFragment.isAdded())) {
			return;
		}
		if (mAwaitingFirstCursor) {
			mRequeryPending = true;
			return;
		}
		queryArgs.uri = UriUtil.removeForceSync(queryArgs.uri);
		Uri localUri = UriUtil.addDontSync(UriUtil.removeDontSync(queryArgs.uri));
		Loader<Cursor> loader = getLoaderManager().getLoader(mLoaderId);
		if (loader instanceof CursorLoader) {
			CursorLoader cursorLoader = (CursorLoader) loader;
			cursorLoader.setUri(localUri);
			cursorLoader.onContentChanged();
		} else {
			register();
			QueryArgs local = new QueryArgs(queryArgs);
			local.uri = localUri;
			Bundle args = new Bundle();
			args.putParcelable(ARG_QUERY_ARGS, local);
			getLoaderManager().restartLoader(mLoaderId, args, mLoaderCallbacks);
		}
	}

	/**
	 * Stops loading and listening. The listener gets no more callbacks unless start is called
	 * again.
	 */
	public void destroy() {
		unregister();
		if (getContext() != null) {
			getLoaderManager().destroyLoader(mLoaderId);
		}
		currentDataState = DATA_STATE_NOT_LOADED;
	}

	private Bundle loaderArgs() {
		Bundle args = new Bundle();
		args.putParcelable(ARG_QUERY_ARGS, queryArgs);
		return args;
	}

	private void register() {
		if (mRegistered) {
			return;
		}
		Context context = getContext();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.registerReceiver(fetchStartedReceiver, new IntentFilter(PearsonDataService.ACTION_FETCH_STARTED));
		lbm.registerReceiver(fetchEndedReceiver, new IntentFilter(PearsonDataService.ACTION_FETCH_ENDED));

		// Listeners usually close the cursor, which also drops the CursorLoader's own content
		// observer, so changes are watched here as well.
		mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				requery();
			}
		};
		context.getContentResolver().registerContentObserver(UriUtil.removeForceSync(queryArgs.uri), true,
				mContentObserver);
		mRegistered = true;
	}

	private void unregister() {
		if (!mRegistered) {
			return;
		}
		Context context = getContext();
		if (context != null) {
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
			lbm.unregisterReceiver(fetchStartedReceiver);
			lbm.unregisterReceiver(fetchEndedReceiver);
			context.getContentResolver().unregisterContentObserver(mContentObserver);
		}
		mContentObserver = null;
		mRegistered = false;
	}

	private final LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			QueryArgs q = args.getParcelable(ARG_QUERY_ARGS);
			return new CursorLoader(getContext(), q.uri, q.projection, q.selection, q.selectionArgs, q.sortOrder);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// A cursor already closed by the listener is a redelivery of an old result, so the
			// query runs again for a fresh one.
			if (data == null) {
				return;
			}
			if (data.isClosed()) {
				requery();
				return;
			}

			mPreviousLoadCount = data.getCount();
			if (mPreviousLoadCount > 0) {
				if (currentDataState == DATA_STATE_LOADING_FOREGROUND
						|| currentDataState == DATA_STATE_LOADING_BACKGROUND) {
					currentDataState = DATA_STATE_LOADING_BACKGROUND;
				} else {
					currentDataState = DATA_STATE_LOADED;
				}
			}

			QueryArgs loadedArgs = queryArgs;
			mListener.onCursorLoaded(data);

			// The forced fetch was asked for by this query. Later reloads (content changes) must
			// not force it again, or every save would start another fetch. The listener may have
			// started another query meanwhile; that one keeps its own marker.
			CursorLoader cursorLoader = (CursorLoader) loader;
			cursorLoader.setUri(UriUtil.removeForceSync(cursorLoader.getUri()));
			if (queryArgs != null && queryArgs == loadedArgs) {
				queryArgs.uri = UriUtil.removeForceSync(queryArgs.uri);
				mAwaitingFirstCursor = false;
				// Not when the listener has destroyed the wrapper.
				if (mRequeryPending && mRegistered) {
					mRequeryPending = false;
					requery();
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Reset of the current loader means the host's loaders are going away: stop
			// listening. A loader replaced by restartLoader is not the current one.
			Loader<Cursor> current = getLoaderManager().getLoader(mLoaderId);
			if (current == loader) {
				unregister();
				currentDataState = DATA_STATE_NOT_LOADED;
			}
		}
	};

	private final BroadcastReceiver fetchStartedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int uriId = intent.getIntExtra(PearsonDataService.EXTRA_URI_ID, -1);
			if (uriId == -1 || uriId != mUriId) {
				return;
			}
			Timber.d("fetchStartedReceiver : " + uriId);
			// Foreground only when nothing has been shown yet; otherwise cached rows are on
			// screen and the fetch runs in the background.
			if (currentDataState == DATA_STATE_NOT_LOADED && mPreviousLoadCount == 0) {
				currentDataState = DATA_STATE_LOADING_FOREGROUND;
			} else {
				currentDataState = DATA_STATE_LOADING_BACKGROUND;
			}
			if (mListener instanceof LoadWrapperListener) {
				((LoadWrapperListener) mListener).onFetchStart();
			}
		}
	};

	private final BroadcastReceiver fetchEndedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int uriId = intent.getIntExtra(PearsonDataService.EXTRA_URI_ID, -1);
			if (uriId == -1 || uriId != mUriId) {
				return;
			}
			Timber.d("fetchEndedReceiver : " + uriId);
			currentDataState = DATA_STATE_LOADED;
			mFetchEnded = true;
			if (mListener instanceof LoadWrapperListener) {
				((LoadWrapperListener) mListener).onFetchEnded();
			}
			// A fetch that saved nothing changes no content, so the listener gets the final
			// cursor this way.
			if (mRegistered) {
				requery();
			}
		}
	};
}
