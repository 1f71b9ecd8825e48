/*
 * Shows the people in a course. Once the activity exists, it reads the course id and the current
 * user from the activity's intent. It loads the course's users with a blocking call, sorts them
 * with orderUsers and gives them to the adapter, then starts a LoadWrapper query for the users the
 * current user follows, whose cursor fills the adapter's following map. Pull-to-refresh reruns
 * only that following query. The search view drives the adapter's filter, and the query is saved
 * and restored when the fragment is recreated. Tapping a person opens a detail sheet through the
 * ISheetListener.
 */
package com.lanrenix.people;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.lanrenix.R;
import com.lanrenix.persondetail.PersonDetailFragment;
import com.lanrenix.util.OCUtil;
import com.lanrenix.util.PullToRefreshUtil;
import com.lanrenix.view.ActionBarDrawable;
import com.dratetia.api.data.FollowObject;
import com.dratetia.api.data.User;
import com.dratetia.api.loader.LoadWrapper;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import timber.log.Timber;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PeopleFragment extends Fragment implements AdapterView.OnItemClickListener, ISheetFragment, OnRefreshListener {
	private static final String TAG = "OC.PeopleFragment";
	public static final String FRAG_KEY = "com.lanrenix.coursehome.PeopleFragment";
	private static final String SEARCH_KEY = "com.Search_Key";
	
	private ListView mList;
	private ISheetListener mListener;
	private boolean mIsPhoneMode;
	private PeopleAdapter mAdapter;
	private String mSearchQuery;
	private LoadWrapper followingLoadWrapper;
	private PullToRefreshLayout mPullToRefreshLayout;
    ArrayList<User> allUsers;

	/**
	 * The courseId argument is not stored; the course id comes from the activity intent in
	 * onActivityCreated.
	 */
	public static PeopleFragment newInstance(long courseId) {
		PeopleFragment f = new PeopleFragment();
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_people, container, false);
		
		// Kept so the load callbacks can show and hide the refresh indicator.
		mPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.ptr_layout);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mList = (ListView) view.findViewById(android.R.id.list);
		// The empty view shows while the adapter has no rows.
		mList.setEmptyView(view.findViewById(android.R.id.empty));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mIsPhoneMode = OCUtil.isPhoneMode(getActivity());
		
		// The activity is used as the sheet listener if it implements the interface;
		// setSheetListener can replace it.
		if (getActivity() instanceof ISheetListener) {
			mListener = (ISheetListener) getActivity();
		}
		
		ViewGroup view = (ViewGroup) this.getView();
		view.setClipChildren(false);
		view.invalidate();
		
		// get the course id from the intent
		Intent intent = getActivity().getIntent();
		// Defaults to -1 when the extra is missing; the value is still passed on as a string.
		long mCourseId = intent.getLongExtra("courseCampusId", -1);
        // Must not be null, because its affinity id drives the following query below.
        User mMe = intent.getParcelableExtra("user.userKey");
		
		// configure list adapter
		mAdapter = new PeopleAdapter(getActivity(), true, mListener, mMe);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		// Lets the ListView use the adapter's getFilter for typed text.
		mList.setTextFilterEnabled(true);
        // Fast scrolling reads its sections from the adapter's SectionIndexer methods.
        mList.setFastScrollEnabled(true);
		
		setHasOptionsMenu(true);
		
		if (savedInstanceState != null) {
			// onCreateOptionsMenu later applies the restored query to the search view.
			mSearchQuery = savedInstanceState.getString(SEARCH_KEY);
		}
		
		configureActionBar();
		
		PullToRefreshUtil.setupPullToRefresh(getActivity(), getResources().getColor(R.color.action_bar_people), this, mPullToRefreshLayout);
		
		// load the users of the course
        allUsers =
                User.UserContract.blockingGetUsersForCourse(getActivity(), String.valueOf(mCourseId));
        // Sorting must come before setData because createPeopleVOs inserts headers by comparing
        // neighbouring users.
        allUsers = orderUsers(allUsers);
        mAdapter.setData(allUsers);
			
		// load the list of users this user follows
		QueryArgs followingQueryArgs = FollowObject.FollowContract.queryArgsForUserThatIsFollowing(mMe.getAffinityId());
		followingLoadWrapper = new LoadWrapper(this, savedInstanceState, followingLoadedListener);
		followingLoadWrapper.start(followingQueryArgs, true);
	}
	
	private void configureActionBar() {
		ActionBar mActionBar = getActivity().getActionBar();
		if (mActionBar != null) {
			mActionBar.setTitle(R.string.people);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setIcon(getResources().getDrawable(R.drawable.header_people));
			mActionBar.setBackgroundDrawable(new ActionBarDrawable(mIsPhoneMode, getResources().getColor(R.color.people_divider), getResources().getDisplayMetrics()));
		}
	}
	
	@Override
	public void onRefreshStarted(View view) {
		refreshData();
	}
	
	public void refreshData() {
		// Only the following list is reloaded; the course users loaded earlier stay as they are.
		followingLoadWrapper.refresh();
	}

	// *** OPTIONS MENU
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.action_menu_people, menu);
		
		MenuItem item = menu.findItem(R.id.search);
		SearchView search = (SearchView) item.getActionView();
        final EditText editText = (EditText)search.findViewById(R.id.search_src_text);
        // Keeps the keyboard from taking over the full screen, for example in landscape.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		if (search != null) {
			search.setQueryHint(getActivity().getString(R.string.search));
			search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {		
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Filtering runs asynchronously; results reach the list through
					// PeopleFilter.publishResults.
					mAdapter.getFilter().filter(newText);
					mSearchQuery = newText;
					return true;
				}
			});
			
			if (mSearchQuery != null) {
				// Setting the saved query again changes the text, which runs onQueryTextChange and
				// re-applies the filter after recreation.
				search.setQuery(mSearchQuery, true);
				search.setIconified(false);
			}
		}
	}
	
	// *** ADAPTER VIEW
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast holds because the adapter only returns PersonView rows, and header rows are
		// disabled so they cannot be clicked.
		PersonView pv = (PersonView) view;
		User user = pv.getPerson();
		
        Bundle args = new Bundle();
        // The key "affinityId" carries the whole User object, not just an id.
        args.putParcelable("affinityId", user);

			SheetDescriptor desc = new SheetDescriptor(PersonDetailFragment.class, args);
			mListener.addSheetFragment(desc);
	}


	@Override
	public void setSheetListener(ISheetListener listener) {
		mListener = listener;
	}
	
	// *** LOAD WRAPPER
	
	private LoadWrapper.LoadWrapperListener followingLoadedListener = new LoadWrapper.LoadWrapperListener() {
		@Override
		public void onCursorLoaded(Cursor data) {
			Timber.d("Loading following from DB");
			// Keyed by affinity id to match the lookup in the adapter's getView.
			HashMap<String, User> followingUsers = new HashMap<String, User>();
			try {
				if (data.moveToFirst()) {
					while (!data.isAfterLast()) {
						User user = User.UserContract.fromCursor(data);
						followingUsers.put(user.getAffinityId(), user);
						data.moveToNext();
					}
				}
				mAdapter.setMyFollowingData(followingUsers);
			} finally {
				// The cursor is closed even if reading a row throws.
				data.close();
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
	
	// HELPER
	
	private ArrayList<User> orderUsers(ArrayList<User> users) {
		// Sorts in place and returns the same list. Same role sorts by last name, ignoring case.
		// Otherwise "prof" comes first and "stud" comes last; other roles come between, in
		// alphabetical order of role, so "prof", "tast", "stud" is the resulting order.
		Collections.sort(users, new Comparator<User>() {
			@Override
			public int compare(User user1, User user2) {
				int result = -1;
				if (user1.getRoleType().equalsIgnoreCase(user2.getRoleType())) {
					result = user1.getLastName().compareToIgnoreCase(user2.getLastName());
				} else {
					if (!user1.getRoleType().equalsIgnoreCase("prof")) {
						if (user1.getRoleType().equalsIgnoreCase("stud")) {
							result = 1;
						} else {
							if (user2.getRoleType().equalsIgnoreCase("prof")) {
								result = 1;
							} else if (!user2.getRoleType().equalsIgnoreCase("stud")) {
								result = user1.getRoleType().compareToIgnoreCase(user2.getRoleType());
							}
						}
					}
				}
				return result;
			}
		});
		return users;
	}
	
	// CLEANUP
	
	@Override
	public void onDestroy() {
		// Nulled after destroy so a second call does nothing.
		if (followingLoadWrapper != null) {
			followingLoadWrapper.destroy();
			followingLoadWrapper = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only a non-empty query is saved.
		if (mSearchQuery != null && !TextUtils.isEmpty(mSearchQuery)) {
			outState.putString(SEARCH_KEY, mSearchQuery);
		}
	}
}
