/*
 * Shows the user's notifications in a list and opens a detail sheet for whichever one is tapped.
 * onViewCreated wires up the list, adapter and click handling, then onActivityCreated styles the
 * action bar and starts a LoadWrapper query for all notifications. Each loaded cursor is copied
 * into Notification objects, handed to the adapter, and decides whether the list or the empty view
 * shows. A tap marks that notification viewed through the content resolver and passes a
 * SheetDescriptor to the ISheetListener, so a listener must be set by then.
 */
package com.lanrenix.notifications;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanrenix.R;
import com.lanrenix.coursehome.CourseHomeActivity;
import com.lanrenix.discussions.DiscussionsResponseTreeFragment;
import com.lanrenix.persondetail.PersonDetailFragment;
import com.lanrenix.share.ShareDetailFragment;
import com.lanrenix.submissions.SubmissionsDetailFragment;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.PullToRefreshUtil;
import com.lanrenix.view.ActionBarDrawable;
import com.lanrenix.view.AvatarView;
import com.dratetia.api.data.Course;
import com.dratetia.api.data.DiscussionResponse;
import com.dratetia.api.data.DiscussionThread;
import com.dratetia.api.data.DiscussionTopic;
import com.dratetia.api.data.Notification;
import com.dratetia.api.data.User;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.DateUtil;
import com.dratetia.api.util.LogUtils;
import com.dratetia.api.util.TextUtil;
import com.tack.android.util.HTMLUtil;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

import java.util.ArrayList;

import timber.log.Timber;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class NotificationsFragment extends Fragment implements ISheetFragment, OnRefreshListener {

	private static final String TAG = LogUtils.makeLogTag(NotificationsFragment.class);

	private NotificationAdapter mAdapter;
	private ListView mList;
	private View mEmptyView;
	
	private LoadWrapper loadWrapper;
	
	private PullToRefreshLayout mPullToRefreshLayout;

	/**
	 * Set in onActivityCreated; when false the action bar is styled and pull-to-refresh is set up,
	 * and the load listener completes refreshes and auto-marks unread items.
	 */
	private boolean mIsPhoneMode;
	/**
	 * Comes from setSheetListener or, in onActivityCreated, from the hosting activity when it
	 * implements ISheetListener; navigation hands every descriptor to it.
	 */
	private ISheetListener mListener;
	
	private static final String KEY_LIST_POSITION = "_listPosition";
	/**
	 * First visible row to restore after the next non-empty load; -1 means there is nothing to
	 * restore.
	 */
	private int mListPosition = -1;
	
	@Override
	public void setSheetListener(ISheetListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_notifications, container,
				false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mAdapter = new NotificationAdapter(getActivity());
		mEmptyView = view.findViewById(R.id.empty_view);
		mList = (ListView) view.findViewById(R.id.notifications_list);
		mList.setAdapter(mAdapter);
		mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> list, View view, int position,
					long id) {
				// The adapter returns Notification objects, so the row is marked viewed first and
				// the redraw happens before the detail sheet opens.
				Notification notification = (Notification) list.getAdapter().getItem(position);
				markNotificationAsRead(notification);
				navigateToNotificationItem(notification);
			}
			
		});

	}
	
	/*
	 * Holds the views of an item in the list
	 */
	private static class NotificationTag {
		public AvatarView typeImage;
		public TextView titleText;
		
		public NotificationTag(View view) {
			typeImage = (AvatarView) view.findViewById(R.id.type_image);
			titleText = (TextView) view.findViewById(R.id.title_text);
		}
	}

	/**
	 * Holds the current notification list, which updateData replaces as a whole; until the first
	 * load the list is null and the adapter reports zero rows.
	 */
	private final class NotificationAdapter extends BaseAdapter {

		private ArrayList<Notification> data;

		private final LayoutInflater mInflater;
		private final Resources mResources;

		public NotificationAdapter(Context context) {
			super();

			mResources = context.getResources();
			mInflater = LayoutInflater.from(context);
		}

		/*
		 * Replaces the notifications shown in the list.
		 */
		public void updateData(ArrayList<Notification> notifications) {
			data = notifications;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data != null ? data.size() : 0;
		}

		@Override
		public Notification getItem(int position) {
			return data != null ? data.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/*
		 * Builds the title and the icon of a row, which differ
		 * by the type of notification
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			NotificationTag tag;
			
			if (view == null) {
				// A fresh row gets a NotificationTag holding its views, so recycled rows skip the
				// findViewById lookups.
				view = mInflater.inflate(R.layout.item_notifications, parent, false);
				tag = new NotificationTag(view);
				view.setTag(tag);
			} else {
				tag = (NotificationTag) view.getTag();
			}

			Notification item = getItem(position);
			
			// A recycled row may still have an avatar load pending from the item it showed before;
			// cancelling it stops that image from landing on this item.
			ImageLoader.getInstance().cancelDisplayTask(tag.typeImage);
			switch (item.getType()) {
			case COMMENT:
			case FOLLOW_ME:
				// Comment and follow notifications show the author's avatar by affinity id, and
				// the sheet listener is passed along with it.
				tag.typeImage.setPersonaIdAndListener(item.getAuthor().getAffinityId(), mListener);
				break;
			default:
				// Other types clear any persona left by a recycled row before drawing the icon for
				// the type.
				tag.typeImage.setPersonaId(null);
				tag.typeImage.setImageResource(getItemIcon(item));
				break;
			}
			
			tag.titleText.setText(buildItemTitle(item));
			
			return view;
		}
		
		/**
		 * Maps a notification type to its header drawable, returning -1 for any type not listed.
		 */
		private int getItemIcon(Notification item) {
			int icon = -1;
			switch (item.getType()) {
			case RESPONSE_CONTINUED:
			case RESPONSE_CREATED:
				icon = R.drawable.header_discussions;
				break;
			case SUBMISSION_CREATED:
				icon = R.drawable.header_submissions;
				break;
			case COMMENT:
				icon = R.drawable.header_comment;
				break;
			case FOLLOW_ME:
				icon = R.drawable.missing_avatar;	// this is never drawn, just here for completeness
				
				break;
			default:
				break;
			}
			
			return icon;

		}
		
		/**
		 * Builds an HTML string from a type-specific string resource with bold arguments, adds a
		 * line break and a grey secondary line, then parses it into a Spanned. For example, a
		 * created response yields the bolded author and response title, then below them "course •
		 * date" in grey. Unknown types give an empty string and so an empty title.
		 */
		private Spanned buildItemTitle(Notification item) {
			String formatString = "";
			String date = DateUtil.getGradebookFriendlyDate(item.getCreated());
			String author = TextUtil.fullname(mResources, item.getAuthor()
					.getGivenName(), item.getAuthor().getFamilyName());

			String course = item.getData().getCourseTitle();
			String response = item.getData().getTitle();

			switch (item.getType()) {
			case RESPONSE_CREATED:
				formatString = mResources.getString(
						R.string.notification_discussion_created_title,
						HTMLUtil.bold(author), HTMLUtil.bold(response));
				formatString += HTMLUtil.lineBreak() + secondaryFont(course + " • " + date);

				break;
			case RESPONSE_CONTINUED:
				formatString = mResources.getString(
						R.string.notification_discussion_continued,
						HTMLUtil.bold(author));
				formatString += HTMLUtil.lineBreak() + secondaryFont(date);

				break;
			case SUBMISSION_CREATED:
				String dropbox = item.getData().getDropBoxTitle();

				formatString = mResources.getString(
						R.string.notification_submission_created,
						HTMLUtil.bold(dropbox), HTMLUtil.bold(author));
				formatString += HTMLUtil.lineBreak() + secondaryFont(course + " • " + date);

				break;
			case COMMENT:
				String content = item.getData().getTitle();
				formatString = mResources.getString(
						R.string.notification_comment, HTMLUtil.bold(author),
						HTMLUtil.bold(HTMLUtil.ellipsize(content, 30)));
				formatString += HTMLUtil.lineBreak() + secondaryFont(date);

				break;
			case FOLLOW_ME:
				formatString = mResources.getString(
						R.string.notification_follow_me, HTMLUtil.bold(author));
				formatString += HTMLUtil.lineBreak() + secondaryFont(date);

				break;
			default:
				formatString = "";
				break;
			}

			return Html.fromHtml(formatString);
		}

		private String secondaryFont(String string) {
			return "<font color='#999999'>" + string + "</font>";
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mIsPhoneMode = OCUtil.isPhoneMode(getActivity());

		ActionBar actionBar = getActivity().getActionBar();
		// Action bar styling and pull-to-refresh happen only outside phone mode, which matches
		// onFetchEnded completing a refresh only in that mode.
		if (null != actionBar && !mIsPhoneMode) {
			actionBar.setTitle(R.string.notifications);
			actionBar.setDisplayHomeAsUpEnabled(true);

			actionBar.setIcon(getResources().getDrawable(R.drawable.header_notification));
			
			actionBar.setBackgroundDrawable(new ActionBarDrawable(mIsPhoneMode,
					getResources().getColor(R.color.action_bar_notifications),
					getResources().getDisplayMetrics()));
			
			// The dark pull-to-refresh style is used only when hosted by CourseHomeActivity.
			if (getActivity() instanceof CourseHomeActivity) {
				PullToRefreshUtil.setupDarkPullToRefresh(getActivity(),
						getResources().getColor(R.color.action_bar_notifications),
						this, mPullToRefreshLayout);
			} else {
				PullToRefreshUtil.setupPullToRefresh(getActivity(),
						getResources().getColor(R.color.action_bar_notifications),
						this, mPullToRefreshLayout);
			}
		}
		
		
		// The wrapper receives the saved state and mLoadListener, so all results arrive through
		// onCursorLoaded; markNotificationsAsRead and refreshData need it created here first.
		loadWrapper = new LoadWrapper(this, savedInstanceState, mLoadListener);
		
		loadWrapper.start(Notification.NotificationContract.generateQueryArgsAll(),
				true);
		
		if (getActivity() instanceof ISheetListener) {
			mListener = (ISheetListener) getActivity();
		}
		
		// With saved state, the stored first visible row is restored, defaulting to 0 when the key
		// is absent; on a fresh start -1 means no restore.
		mListPosition = (savedInstanceState != null)
				? savedInstanceState.getInt(KEY_LIST_POSITION, 0) : -1;

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the first visible row, or 0 if the list has not been created yet, so
		// onActivityCreated can scroll back to it.
		outState.putInt(KEY_LIST_POSITION,
				(mList != null) ? mList.getFirstVisiblePosition() : 0);
	}
	
	/*
	 * This is called when an item of the Notification is clicked.
	 */
	protected void navigateToNotificationItem(Notification notification) {
		Bundle args = new Bundle();
		SheetDescriptor desc = null;
		// Each branch fills args with the keys its target fragment reads and builds a descriptor
		// for it; types without a branch leave desc null, so nothing opens.
		Notification.NotificationData data = notification.getData();

		switch (notification.getType()) {
		case RESPONSE_CREATED:
		case RESPONSE_CONTINUED:
			Course course;
			DiscussionTopic topic;
			DiscussionThread discussion;
			User author;
			DiscussionResponse topLevelResponse;

			course = data.getContexts().getCourse();
			topic = data.getContexts().getThreadedDiscussionTopic();
			discussion = data.getContexts().getThreadedDiscussion();

			Notification.NotificationAuthor notificationAuthor = notification.getAuthor();

			author = new User();
			author.setAffinityId(notificationAuthor.getAffinityId());
			author.setId(Long.parseLong(notificationAuthor.getId()));
			author.setFirstName(notificationAuthor.getGivenName());
			author.setLastName(notificationAuthor.getFamilyName());

			topLevelResponse = new DiscussionResponse();
			// The first ancestor of the notified object carries the top-level response id; that id
			// is parsed as a long only when present, and a non-numeric id throws
			// NumberFormatException.
			if (((Notification.Ancestor) notification.getData().getObject()
					.getAncestors().get(0)).getResponseId() != null) {
				topLevelResponse
						.setId(Long.parseLong(((Notification.Ancestor) notification
								.getData().getObject().getAncestors().get(0))
								.getResponseId()));
			}

			topLevelResponse.setCourseId(course.getCampusId());
			topLevelResponse.setTopicId(topic.getId());
			topLevelResponse.setThreadId(discussion.getId());
			// A parent id of -1 together with the DisplayTopLevel flag asks the tree fragment to
			// open at the top-level response itself.
			topLevelResponse.setParentResponseId(-1);

			args.putBoolean(
					"com.dratetia.openclass.discussions.DisplayTopLevel",
					true);
			args.putParcelable(
					"com.dratetia.openclass.discussions.DiscussionResponseTreeKey",
					topLevelResponse);

			desc = new SheetDescriptor(DiscussionsResponseTreeFragment.class,
					args);

			break;
		case SUBMISSION_CREATED:
			args.putParcelable(
					"com.lanrenix.submissions.keyDropboxBasket",
					data.getContexts().getDropboxBasket());
			args.putString("com.lanrenix.submissions.keyCourseId",
					String.valueOf(data.getContexts().getCourse()
							.getCampusId()));

			desc = new SheetDescriptor(SubmissionsDetailFragment.class, args);

			break;
		case COMMENT:
			args.putString("commentId", data.getId());
			String entryId = data.getCommentId();
			// Without a comment id, the entry id is taken from the last path segment of the link,
			// e.g. "a/b/xyz" gives "xyz"; a link with no slash is used whole, since lastIndexOf
			// returns -1 and the substring starts at 0.
			if (null == entryId) {
				entryId = notification.getLink().substring(notification.getLink().lastIndexOf("/") + 1);
			}
			
			args.putString("shareStreamItemEntryId", entryId);
			
			desc = new SheetDescriptor(ShareDetailFragment.class, args);
			
			break;
		case FOLLOW_ME:
			String affinityId = notification.getAuthor().getAffinityId();
			args.putString("personaId", affinityId);
			
			desc = new SheetDescriptor(PersonDetailFragment.class, args);
			
			break;
		default:
			break;
		}
		
		if (null != desc) {
			mListener.addSheetFragment(desc);
		}
	}

	protected void markNotificationAsRead(Notification notification) {
		// The flag is set on the in-memory object so the adapter can redraw the row at once, and
		// it is also written through the content resolver so it lasts.
		notification.setViewed(true);
		Notification.NotificationContract.markAsViewed(notification, getActivity().getContentResolver());
		
		mAdapter.notifyDataSetChanged();
	}

	public void markNotificationsAsRead() {
		// Marks every notification matching the wrapper's current query args, so it relies on
		// loadWrapper from onActivityCreated.
		Notification.NotificationContract.markAllAsRead(getActivity()
				.getContentResolver(), loadWrapper.queryArgs);
	}

	
	
	@Override
	public void onRefreshStarted(View view) {
		refreshData();
	}
	
	public void refreshData() {
		// Triggered by pull-to-refresh and callable from outside; results still arrive through
		// onCursorLoaded.
		loadWrapper.refresh();
	}
	
	private LoadWrapper.LoadWrapperListener mLoadListener = new LoadWrapper.LoadWrapperListener() {
		
		@Override
		public void onFetchStart() {
			if (!mIsPhoneMode && !mPullToRefreshLayout.isRefreshing()) {
			}

		}
		
		@Override
		public void onFetchEnded() {
			if (!mIsPhoneMode) {
				// Ends the pull-to-refresh animation; in phone mode it was never set up, so it is
				// skipped.
				mPullToRefreshLayout.setRefreshComplete();
			}
		}

		@Override
		public void onCursorLoaded(Cursor cursor) {
			boolean hasUnread;

			try {
				// Presized to the cursor's row count, as each row becomes exactly one
				// Notification.
				ArrayList<Notification> notifications = new ArrayList<Notification>(
						cursor.getCount());
				hasUnread = false;

				// collect information about the query
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						Notification notification = Notification.NotificationContract.fromCursor(cursor);
						/*
						 * once an unread notification has been seen, the flag
						 * stays set; otherwise check the new one.
						 */
						hasUnread = hasUnread || !notification.isRead();

						notifications.add(notification);
						cursor.moveToNext();
					}
				}

				/*
				 * now that we have the information from the cursor, we can
				 * decide how to update the main view...
				 */

				if (notifications.size() > 0) {
					// The list shows only when at least one notification came back; an empty
					// cursor shows the empty view and keeps any pending scroll position for a
					// later load.
					showNotificationList();

					/*
					 * outside of phone mode, mark unread notifications as read
					 */
					if (hasUnread && !mIsPhoneMode) {
						markNotificationsAsRead();
					}

					mAdapter.updateData(notifications);
					// The saved position is applied once, right after the data is in the adapter,
					// then reset so later refreshes keep the user's current scroll.
					if (-1 != mListPosition){
						mList.setSelection(mListPosition);
						mListPosition = -1;
					}

				} else {
					showEmptyView();
				}

			} catch (Exception ex) {
				// Any exception while reading the cursor or updating views is logged through
				// Timber and not rethrown.
				Timber.e(ex, "Exception! " + ex.getMessage());
			}
		}
	};
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// loadWrapper is only created in onActivityCreated, so it can still be null if the
		// fragment is destroyed before that.
		if (null != loadWrapper) {
			loadWrapper.destroy();
		}
	}
	
	/*
	 * Helper functions to show the list or the view
	 */
	private void showNotificationList() {
		// INVISIBLE hides a view but keeps its layout space, so the list and the empty view switch
		// without the layout shifting.
		mEmptyView.setVisibility(View.INVISIBLE);
		mList.setVisibility(View.VISIBLE);
	}
	private void showEmptyView() {
		mList.setVisibility(View.INVISIBLE);
		mEmptyView.setVisibility(View.VISIBLE);
	}

	
}
