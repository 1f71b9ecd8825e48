package com.lanrenix.announcements;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.PullToRefreshUtil;
import com.lanrenix.view.ActionBarDrawable;
import com.dratetia.api.data.Announcement;
import com.dratetia.api.data.User;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.provider.PearsonContracts;
import com.dratetia.api.util.DateUtil;
import com.dratetia.api.util.TextUtil;
import com.dratetia.api.util.UriUtil;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Lists a course's announcements through LoadWrapper. Pull-to-refresh forces a sync, and tapping a
 * row opens AnnouncementsDetailFragment as a sheet.
 */
public class AnnouncementsFragment extends Fragment implements LoadWrapper.LoadWrapperListener,
	AdapterView.OnItemClickListener, ISheetFragment, OnRefreshListener {
	
	public final static String FRAG_KEY = "announcementsFragment";
	
	// Listeners
	private ISheetListener mSheetListener;
	
	// Views
	private ListView mList;
	private PullToRefreshLayout mPullToRefreshLayout;
	
	// Data
	private LoadWrapper mLoaderWrapper;
	private AnnouncementAdapter mAdapter;
	private User mMe;
	private long mCourseId;

	@Override
	public void setSheetListener(ISheetListener sheetListener) {
		mSheetListener = sheetListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.frag_announcements, container, false);
		
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mList = (ListView) view.findViewById(android.R.id.list);
		
		mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		boolean mIsPhoneMode = OCUtil.isPhoneMode(getActivity());
		
		Intent intent = getActivity().getIntent();
		// The user and course id come from the hosting activity's intent, not from fragment
		// arguments.
		mMe = intent.getParcelableExtra("user.userKey");
		mCourseId = intent.getLongExtra("courseCampusId", -1);
		
		// A missing course id defaults to -1. In that case no adapter, loader, click listener or
		// pull-to-refresh is set up.
		if(mCourseId >= 0) {
			
			Activity parentActivity = getActivity();
			// A listener given through setSheetListener wins; the hosting activity is only a
			// fallback.
			if(mSheetListener == null && parentActivity instanceof ISheetListener) {
				mSheetListener = (ISheetListener) parentActivity;	
			}
			
			// Actionbar things of course
			ActionBar actionBar = getActivity().getActionBar();
			if(actionBar!=null) {
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setTitle(getString(R.string.announcements));
				actionBar.setIcon(getResources().getDrawable(R.drawable.header_announcements));
	            int color = getResources().getColor(R.color.action_bar_announcements);
				actionBar.setBackgroundDrawable(new ActionBarDrawable(mIsPhoneMode,
	            		color, getResources().getDisplayMetrics()));
				
				// Setup PTR
	            PullToRefreshUtil.setupPullToRefresh(getActivity(), color, this, mPullToRefreshLayout);
			}
			
			mLoaderWrapper = new LoadWrapper(this, savedInstanceState, this);
			QueryArgs queryArgs = Announcement.AnnouncementContract.generateQueryArgsForCourseId(mCourseId);

			// The adapter is attached before the loader starts, so mAdapter is set by the time
			// onCursorLoaded runs.
			mAdapter = new AnnouncementAdapter(parentActivity);
			mList.setAdapter(mAdapter);
			mList.setOnItemClickListener(this);
			mLoaderWrapper.start(queryArgs, true);
		}
	}
	
	@Override
	public void onDestroy() {
		// mLoaderWrapper is null when no valid course id was supplied.
		if(mLoaderWrapper!=null) {
			mLoaderWrapper.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		
		// The position indexes the adapter's current list. getItemId always returns 0, so id
		// carries nothing.
		Announcement announcement = (Announcement) mAdapter.getItem(position);
		Bundle args = new Bundle();
		args.putParcelable(AnnouncementsDetailFragment.ANNOUNCEMENT_PARCEL, announcement);
		
    	SheetDescriptor sd = new SheetDescriptor(AnnouncementsDetailFragment.class, args);
    	mSheetListener.addSheetFragment(sd);
		
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onCursorLoaded(Cursor data) {
		
		// Each load rebuilds the whole list. An empty cursor yields an empty list, which clears
		// the adapter.
		ArrayList<Announcement> announcements = new ArrayList<Announcement>();
		if(data.moveToFirst()) {
			
			while(!data.isAfterLast()) {
				
				Announcement a = Announcement.AnnouncementContract.fromCursor(data);
				announcements.add(a);
				data.moveToNext();
			}
		}
		
		// The cursor is closed after reading, so it must not be touched after this callback.
		data.close();
		mAdapter.setItems(announcements);

		// Only ends the indicator if a refresh is showing.
		if(mPullToRefreshLayout.isRefreshing()) {
			mPullToRefreshLayout.setRefreshComplete();
		}
	}

	@Override
	public void onFetchStart() {
		// Loader fetches drive the indicator too, not only user pulls.
		mPullToRefreshLayout.setRefreshing(true);
	}

	@Override
	public void onFetchEnded() {
		mPullToRefreshLayout.setRefreshComplete();
	}

	@Override
	public void onRefreshStarted(View view) {
		refreshData();
	}
	
	/**
	 * The returned cursor is not read here. Refreshed rows are expected to reach the list through
	 * the loader and onCursorLoaded.
	 */
	private void refreshData() {
		
		// Query the course view with force sync so the data is fetched again
		String courseId = String.valueOf(mCourseId);
		String userId = String.valueOf(mMe.getId());
		
		Cursor cursor = getActivity().getContentResolver().query(UriUtil.addForceSync(
				PearsonContracts.CourseViewContract.buildUri(userId, courseId)), null, null, null, null);
		if(cursor != null) {
			cursor.close();
		}
	}

	/**
	 * The AnnouncementAdapter is used for the AnnouncementsFragment list. A reference
	 * to the context the list is in is passed to the constructor.
	 *
	 */
	private class AnnouncementAdapter extends BaseAdapter {
		
		private ArrayList<Announcement> announcements = new ArrayList<Announcement>();

		/**
		 * Constructor for the AnnouncementAdapter requiring a
		 * reference to the parent context
		 * @param context  Context
		 */
		public AnnouncementAdapter(Context context) {
			
		}

		/**
		 * Set the array of announcements that the adapter uses to create views
		 * @param announcements  ArrayList of announcements to display
		 */
		public void setItems(ArrayList<Announcement> announcements) {
			// Stores the caller's list itself, not a copy. Changing that list afterwards changes
			// what the adapter shows.
			this.announcements = announcements;
			notifyDataSetChanged();
		}

		/**
		 * Get number of announcements in the list
		 */
		@Override
		public int getCount() {
			return announcements.size();
		}

		/**
		 * Get an announcement at the specified position
		 */
		@Override
		public Object getItem(int position) {
			return announcements.get(position);
		}

		/**
		 * Item ids are not used; always returns 0
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Construct a view for displaying an announcement. The convertView
		 * paradigm will attempt to reuse views where possible to make
		 * scrolling smooth. If convertView is null, a new view will be
		 * created with a new tag attached to manage it's view elements.
		 * If convertView is not null, it is reused with the existing
		 * tag. 
		 * 
		 * @param position  Position in the list to get the announcement for
		 * @param convertView  View to reuse if possible
		 * @param parent  Parent of the view
		 * 
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			ViewTag viewTag;
			
			// If a new view needs to be created, create one and assign a new ViewTag to it
			if(v==null) {
				// Passing parent with attachToRoot false applies the list's layout params while
				// letting the ListView add the row itself.
				v = LayoutInflater.from(getActivity()).inflate(R.layout.item_announcement, parent, false);
				viewTag = new ViewTag(v);
				if(v!=null) {
					v.setTag(viewTag);
				}
				
			} else {
				// else re-use the current view's tag
				viewTag = (ViewTag) v.getTag();
			}

			// Get annoucement data for this position
			Announcement a = announcements.get(position);
			
			// Assign announcement data to view elements
			viewTag.titleTextView.setText(TextUtil.getStrippedHTML(a.getSubject()));
			viewTag.submitterTextView.setText(a.getSubmitter());
			viewTag.dateTextView.setText(DateUtil.getAnnouncementsFriendlyDate(a.getStartDisplayDate()));
			
			return v;
		}
	}
	
	/**
	 * The ViewTag is used by the AnnouncementAdapter to hold references
	 * to view elements for each view in a list.
	 * 
	 */
	private class ViewTag {

		public TextView titleTextView;
		public TextView submitterTextView;
		public TextView dateTextView;
		
		/**
		 * Child views are looked up once per inflated row instead of on every bind.
		 */
		public ViewTag(View view) {
			titleTextView = (TextView) view.findViewById(R.id.announcements_title);
			submitterTextView = (TextView) view.findViewById(R.id.announcements_submitter);
			dateTextView = (TextView) view.findViewById(R.id.announcements_date);
		}
	}

}
