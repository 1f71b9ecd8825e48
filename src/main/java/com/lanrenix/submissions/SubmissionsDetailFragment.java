/*
 * Shows the messages of one dropbox basket in a list, with a header row whose click opens a post
 * dialog. onViewCreated finds the list and refresh layout, and onActivityCreated relies on both.
 * onActivityCreated reads the arguments, styles the action bar, creates two load wrappers and
 * starts the message query. When a loaded message's author has no affinity id, the message
 * listener starts one roster load, and the roster listener then requeries the messages. The
 * adapter reads the shared mMessages list directly and loads each message's attachments the first
 * time its row is drawn.
 */
package com.lanrenix.submissions;

import android.app.ActionBar;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.PullToRefreshUtil;
import com.lanrenix.view.ActionBarDrawable;
import com.lanrenix.view.AttachmentView;
import com.lanrenix.posts.PostFragment;
import com.dratetia.api.data.DropboxAttachment;
import com.dratetia.api.data.DropboxBasket;
import com.dratetia.api.data.DropboxMessage;
import com.dratetia.api.data.User;
import com.dratetia.api.data.UserCourseInfo;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.provider.PearsonContracts;
import com.dratetia.api.util.LogUtils;
import com.dratetia.api.vo.SubmissionsVO;
import com.tack.android.image.ImageCache;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Acts as its own list click listener, as the attachment click listener for every row, as a sheet
 * fragment and as the pull-to-refresh listener.
 */
public class SubmissionsDetailFragment extends Fragment
		implements AdapterView.OnItemClickListener,
		AttachmentView.AttachmentClickListener, ISheetFragment, OnRefreshListener {
	public static final String KEY_COURSE_ID = "com.lanrenix.submissions.keyCourseId";
	// provide this in the fragment's arguments to render the
	// instructor-only views
	public static final String KEY_CURRENT_USER_IS_INSTRUCTOR =
			"com.lanrenix.submissions.keyCurrentUserIsInstructor";
	/**
	 * onActivityCreated reads the basket under this key, but a SubmissionsVO under
	 * KEY_SUBMISSIONS_VO takes precedence when both are present.
	 */
	public static final String KEY_DROPBOX_BASKET = "com.lanrenix.submissions.keyDropboxBasket";
	public static final String KEY_SUBMISSIONS_VO = "com.lanrenix.submissions.keySubmissionsVO";

	private static final String TAG = LogUtils.makeLogTag(SubmissionsDetailFragment.class);
	/**
	 * Tag for the download dialog, which is shown through the child fragment manager.
	 */
	private static final String DOWNLOADER_TAG = "SubmissionsAttachmentDownloaderFragmentTag";
	/**
	 * Before a new post dialog is shown, any fragment already holding this tag is removed, so at
	 * most one is open.
	 */
	private static final String POST_DIALOG_TAG =
			"com.pearson.ecollege.openclass.submissions.POST_DIALOG";
	/**
	 * Replaced by a new list on each message load; the adapter reads this field directly, so it
	 * must be set before the adapter is notified.
	 */
	private ArrayList<DropboxMessage> mMessages;
	private MessageAdapter mMessageAdapter;
	private ISheetListener mSheetListener;
	private PullToRefreshLayout mPullToRefreshLayout;
	private ListView mListView;
	private LoadWrapper mMessagesLoadWrapper;
	private LoadWrapper mRosterLoadWrapper;
	/**
	 * Set when a roster load starts and cleared by refreshData, so each refresh starts at most one
	 * roster load and the requery it triggers cannot start another.
	 */
	private boolean mRosterRequested;

	private boolean mIsPhoneMode;

	private DropboxBasket mDropboxBasket;

	/**
	 * Read from the arguments, defaulting to false; when true, every populated row gets
	 * setUserIsInstructor.
	 */
	boolean mCurrentUserIsInstructor;

	// current user, taken from the activity's intent
	User mMe;

	/* public accessors */
	public static SubmissionsDetailFragment newInstance(Bundle args) {
		SubmissionsDetailFragment frag = new SubmissionsDetailFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void setSheetListener(ISheetListener listener) {
		mSheetListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_submissions_detail, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// onActivityCreated uses mListView, so this lookup has to run first.
		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
	}

	@SuppressWarnings({"ConstantConditions"})
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mIsPhoneMode = OCUtil.isPhoneMode(getActivity());
		ViewGroup view = (ViewGroup) getView();
		view.setClipChildren(false); // delete me if you hate shadows
		view.invalidate();

		// Overrides any listener passed earlier through setSheetListener, and runs before the
		// header view and rows receive mSheetListener.
		if (getActivity() instanceof ISheetListener) {
			mSheetListener = (ISheetListener) getActivity();
		}

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				PearsonContracts.BASE_CONTENT_URI);
		cacheParams.setMemCacheSizePercent(0.25f);

		// loadRoster later reads the user id from this value.
		mMe = getActivity().getIntent().getParcelableExtra("user.userKey");

		SubmissionsPostMessageView mPostMessageView = new SubmissionsPostMessageView(getActivity());
		mPostMessageView.setMeAndListener(mMe, mSheetListener);

		mMessages = new ArrayList<DropboxMessage>();
		mMessageAdapter = new MessageAdapter();
		// The header is added before setAdapter because older ListView versions reject
		// addHeaderView after an adapter is set; it occupies list position 0.
		mListView.addHeaderView(mPostMessageView);

		mListView.setAdapter(mMessageAdapter);

		Bundle args = getArguments();
		// With no arguments no load wrappers are created and no load starts, so the list stays
		// empty.
		if (args != null) {
			mCurrentUserIsInstructor = args.getBoolean(KEY_CURRENT_USER_IS_INSTRUCTOR, false);

			mDropboxBasket = args.getParcelable(KEY_DROPBOX_BASKET);

			//  a SubmissionsVO, if present, supplies the basket instead
			SubmissionsVO submissionsVO = args.getParcelable(KEY_SUBMISSIONS_VO);
			if (submissionsVO != null) {
				//noinspection ConstantConditions
				mDropboxBasket = submissionsVO.getDropboxBasket();
			}

			ActionBar actionBar = getActivity().getActionBar();
			// Action bar styling and pull-to-refresh are set up only when a basket was supplied.
			if (actionBar != null && mDropboxBasket != null) {
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setTitle(mDropboxBasket.getTitle());
				actionBar.setIcon(getResources().getDrawable(R.drawable.header_submissions));
				int color = getResources().getColor(R.color.action_bar_submissions);
				actionBar.setBackgroundDrawable(
						new ActionBarDrawable(mIsPhoneMode, color, getResources()
								.getDisplayMetrics()
						));

				PullToRefreshUtil.setupPullToRefresh(getActivity(), color, this, mPullToRefreshLayout);
			}

			// Both wrappers must exist before loadMessages, which starts the message wrapper.
			mMessagesLoadWrapper = new LoadWrapper(this, savedInstanceState, mMessagesLoaderWrapperListener);
			mRosterLoadWrapper = new LoadWrapper(this, savedInstanceState, mRosterLoaderWrapperListener);
			loadMessages();
		}
	}

	private LoadWrapper.LoadWrapperListener mRosterLoaderWrapperListener = new LoadWrapper.LoadWrapperListener() {
		@Override
		public void onCursorLoaded(final Cursor cursor) {
			// If the roster cursor has at least one row, the messages are requeried so authors can
			// be read again with their affinity ids; an empty roster triggers nothing more, and
			// the cursor is closed either way.
			try {
				if (cursor.moveToFirst()) {
					mMessagesLoadWrapper.requery();
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		@Override
		public void onFetchStart() {
			mPullToRefreshLayout.setRefreshing(true);
		}

		@Override
		public void onFetchEnded() {
			mPullToRefreshLayout.setRefreshComplete();
		}
	};

	private LoadWrapper.LoadWrapperListener mMessagesLoaderWrapperListener = new LoadWrapper.LoadWrapperListener() {
		@Override
		public void onCursorLoaded(final Cursor cursor) {
			try {
				mMessages = new ArrayList<DropboxMessage>();
				// A value of -1 means no roster load is needed. Example: three messages whose
				// second author has a null affinity id and course id 42 give 42, and later
				// messages do not change it.
				long courseIdForRosterLoad = -1;
				if (cursor.moveToFirst()) {
					Timber.i("onCursorLoaded : count = " + cursor.getCount());

					while (!cursor.isAfterLast()) {
						final DropboxMessage message
								= DropboxMessage.DropboxMessageContract.fromCursor(cursor);
						if (courseIdForRosterLoad < 0 &&
								message.getAuthor().getAffinityId() == null) {
							courseIdForRosterLoad = message.getParentCourseId();
						}
						mMessages.add(message);
						cursor.moveToNext();
					}

					// When every author already has an affinity id, or the roster was already
					// requested, the list refreshes at once. Otherwise the roster is loaded too,
					// and the roster listener asks for the messages to be read again.
					if (courseIdForRosterLoad < 0 || mRosterRequested) {
						updateMessages();
					} else {
						// The flag is set before loadRoster so the requery the roster causes takes
						// the first branch. The adapter is notified now so rows appear while the
						// refresh indicator keeps running.
						mRosterRequested = true;
						mMessageAdapter.updateData();
						loadRoster(courseIdForRosterLoad);
					}
				} else {
					// An empty cursor leaves mMessages as a new empty list, so the list clears and
					// the refresh ends.
					updateMessages();
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		@Override
		public void onFetchStart() {
			mPullToRefreshLayout.setRefreshing(true);
		}

		@Override
		public void onFetchEnded() {
			mPullToRefreshLayout.setRefreshComplete();
		}
	};

	@Override
	public void onDestroy() {
		// release reference to LoadWrapper objects
		if (mMessagesLoadWrapper != null) {
			// Each wrapper is destroyed and nulled once, and the null checks also cover the case
			// where no arguments were supplied and no wrappers were made.
			mMessagesLoadWrapper.destroy();
			mMessagesLoadWrapper = null;
		}
		if (mRosterLoadWrapper != null) {
			mRosterLoadWrapper.destroy();
			mRosterLoadWrapper = null;
		}

		super.onDestroy();
	}

	private void loadMessages() {
		// Does nothing without a basket. The selection filters rows by basket id and by course id,
		// in the same order as selectionArgs.
		if (mDropboxBasket != null) {
			Uri uri = DropboxMessage.DropboxMessageContract.contentUriForCourse(
					mDropboxBasket.getBasketCourseId(), mDropboxBasket.getId());
			String[] projection = DropboxMessage.DropboxMessageContract.ALL_COLUMNS;
			String selection = "DropboxMessage.messageBasketId=? AND DropboxMessage.messageCourseId=?";
			String[] selectionArgs = {
					String.valueOf(mDropboxBasket.getId()),
					String.valueOf(mDropboxBasket.getBasketCourseId())
			};

			QueryArgs queryArgs = new QueryArgs(
					uri,
					projection,
					selection,
					selectionArgs,
					null
			);
			mMessagesLoadWrapper.start(queryArgs, true);
		}
	}

	private void loadRoster(long courseId) {
		// Starts the roster load for this user and course, then queries the course view URI and
		// closes the returned cursor without reading it.
		QueryArgs qa = UserCourseInfo.UserCourseInfoContract.generateQueryArgsForUserAndCourse(
				mMe.getId(), courseId);
		mRosterLoadWrapper.start(qa, true);
		Cursor courseCursor = getActivity().getContentResolver().query(
				PearsonContracts.CourseViewContract.buildUri(String.valueOf(mMe.getId()), String.valueOf(courseId)),
				null, null, null, null);
		if (courseCursor != null) {
			courseCursor.close();
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		refreshData();
	}

	private void refreshData() {
		// Clearing the flag lets this refresh start a roster load again if an author still lacks
		// an affinity id.
		mRosterRequested = false;
		mMessagesLoadWrapper.refresh();
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		Timber.d("selected item at position = " + position);

		// Only the header reacts, because isEnabled returns false for every message row; the view
		// is tested by its type because the header shifts positions by one.
		if (view instanceof SubmissionsPostMessageView) {
			Bundle args = new Bundle();
			args.putParcelable("com.lanrenix.submissionDropboxBasketKey", mDropboxBasket);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(POST_DIALOG_TAG);
			if (prev != null) {
				ft.remove(prev);
			}
			// Adding the transaction to the back stack lets the back key dismiss the dialog, and
			// the target fragment with REQUEST_CODE_POST lets it report back here.
			ft.addToBackStack(null);
			SubmissionsPostFragment postFrag = SubmissionsPostFragment.newInstance(args);
			postFrag.setTargetFragment(this, PostFragment.REQUEST_CODE_POST);
			postFrag.show(ft, POST_DIALOG_TAG);
		}
	}

	private class MessageAdapter extends BaseAdapter {

		public void updateData() {
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mMessages.size();
		}

		@Override
		public DropboxMessage getItem(int position) {
			// Returns null past the end of the list, and getView then returns the row unpopulated.
			return (mMessages.size() > position) ? mMessages.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Message rows never take clicks; their own attachment and sheet listeners handle user
			// input.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SubmissionsMessageView view;
			// Reuses a recycled row only when it is a SubmissionsMessageView; any other view is
			// replaced.
			if (convertView instanceof SubmissionsMessageView) {
				view = (SubmissionsMessageView) convertView;
			} else {
				view = new SubmissionsMessageView(getActivity());
			}

			DropboxMessage message = getItem(position);

			if (mDropboxBasket != null && message != null) {
				// only re-populate the view if this is a different item
				if (message != view.getMessage()) {
					view.setMessage(message);
					view.setSheetListener(mSheetListener);
					view.setAttachmentListener(SubmissionsDetailFragment.this);
					if (mCurrentUserIsInstructor) {
						view.setUserIsInstructor();
					}
				}

				// attachments not yet set on the message are loaded now
				List<DropboxAttachment> attachments = message.getAttachments();
				// A null list means the attachments were never loaded; they are read synchronously
				// while the row is built and stored on the message, so later getView calls reuse
				// them.
				if (attachments == null) {
					attachments = DropboxAttachment.DropboxAttachmentContract.blockingGetAttachmentsForMessage(
							getActivity(),
							message.getId()
					);
					message.setAttachments(attachments);
				}
				view.setAttachments(attachments);
			}
			return view;
		}
	}

	private void updateMessages() {
		// Notifies the list, hides the activity's indeterminate progress and stops the
		// pull-to-refresh indicator.
		mMessageAdapter.updateData();
		getActivity().setProgressBarIndeterminateVisibility(false);
		mPullToRefreshLayout.setRefreshComplete();
	}

	@Override
	public void onAttachmentViewClicked(AttachmentView v) {
		// Reads the attachment again from the provider by the clicked view's id, so the download
		// dialog gets the stored record rather than the view's copy.
		DropboxAttachment attachment =
				DropboxAttachment.DropboxAttachmentContract.blockingGetAttachmentForAttachment(
						getActivity(), ((DropboxAttachment) v.getAttachment()).getId());
		SubmissionsAttachmentDownloadFragment f =
				SubmissionsAttachmentDownloadFragment.newInstance(attachment);
		f.show(getChildFragmentManager(), DOWNLOADER_TAG);
	}
}
