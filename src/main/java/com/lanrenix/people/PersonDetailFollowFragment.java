/*
 * Shows, in a list sorted by last name, either the users who follow a given user or the users that
 * user follows, and marks which of them the viewing user already follows. onActivityCreated reads
 * the viewed user, the viewing user and the follower/following mode, then starts the main cursor
 * load. Its listener fills the adapter, switches between list and empty message, and reports the
 * total to an optional count callback. It then either builds the viewer's following map from the
 * same rows, when the viewer is looking at their own following, or starts a second load of the
 * viewer's following. Tapping a row asks the sheet listener to open that person's detail sheet.
 */
package com.lanrenix.people;

import android.app.ActionBar;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.persondetail.PersonDetailFragment;
import com.lanrenix.util.OCUtil;
import com.lanrenix.view.ActionBarDrawable;
import com.dratetia.api.data.FollowObject;
import com.dratetia.api.data.Profile;
import com.dratetia.api.data.User;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.TextUtil;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import timber.log.Timber;

/**
 * The full list of followed by or following by people.
 */
public class PersonDetailFollowFragment extends Fragment implements
		AdapterView.OnItemClickListener, ISheetFragment {

	private static final String TAG = "OC.FollowFragment";
	/**
	 * Bundle key for the mode flag. It is checked in the saved state first and then in the
	 * arguments, so a value in the arguments wins when both hold it.
	 */
	public static final String FOLLOWER_FRAG_KEY = "com.lanrenix.coursehome.FollowFragment";	
	private PeopleAdapter mAdapter;
	private ListView mList;
	private ProgressBar mProgressBar;

	private User mUser;
	/**
	 * True lists the users following mUser, and false lists the users mUser follows. It picks the
	 * query, the subtitle, the empty-list message and which count callback receives the total.
	 */
	private boolean isFollowerFrag;
	private View mEmptyListMessageContainer;
	private TextView mEmptyListMessage;
	private LoadWrapper mFollowLoadWrapper;
	/**
	 * Loads the viewing user's own following, only to mark rows. It is created in
	 * onActivityCreated but started only by loadMyFollowing.
	 */
	private LoadWrapper mMyFollowingLoadWrapper;
	private boolean mIsPhoneMode;
	
	/**
	 * The viewing user, read from the activity intent. It is compared with mUser by affinity id,
	 * ignoring case, to detect the viewer's own following list.
	 */
	private User mMe;
    
    /**
     * Receives the loaded total for a profile header. The follower method is called in follower
     * mode, and the following method otherwise.
     */
    public static interface IProfileCountUpdater{
        public void setFollowerCount(int numFollowers);
        public void setFollowingCount(int numFollowing);
    }

	private IProfileCountUpdater mCountUpdater;
	
	public static PersonDetailFollowFragment newInstance(long aff) {
		return new PersonDetailFollowFragment();
	}
	
	/**
	 * The mode is set on the field, not in the arguments, so after recreation it comes back only
	 * through onSaveInstanceState.
	 */
	public static PersonDetailFollowFragment newInstanceFollower() {
		PersonDetailFollowFragment fragment = new PersonDetailFollowFragment();
		fragment.isFollowerFrag = true;
		return fragment;
	}
	
	public static PersonDetailFollowFragment newInstanceFollowing() {
		PersonDetailFollowFragment fragment = new PersonDetailFollowFragment();
		fragment.isFollowerFrag = false;
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must be set before onActivityCreated, because configureActionBar styles the action bar
		// only in phone mode.
		mIsPhoneMode = OCUtil.isPhoneMode(getActivity());	
		View view = inflater.inflate(R.layout.frag_follow, container, false);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A recreated fragment starts with the flag false, so without this a follower list would
		// come back as a following list.
		outState.putBoolean(FOLLOWER_FRAG_KEY, isFollowerFrag);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mList = (ListView) view.findViewById(android.R.id.list);
		mProgressBar = (ProgressBar) view.findViewById(R.id.loading_indicator);
		mEmptyListMessageContainer = view.findViewById(R.id.empty_list_message_container);
		mEmptyListMessage = (TextView) view.findViewById(R.id.empty_list_message);
	}

	/**
	 * Needs a Parcelable profile under "com.lanrenix.PROFILE_KEY" in the arguments and a user
	 * under "user.userKey" in the activity intent; both users are dereferenced below.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState != null && savedInstanceState.containsKey(FOLLOWER_FRAG_KEY)) {
			isFollowerFrag = savedInstanceState.getBoolean(FOLLOWER_FRAG_KEY);
		}
	    if (getArguments() != null) {
	    	Profile pro = getArguments().getParcelable("com.lanrenix.PROFILE_KEY");	    	
	    	mUser = pro.getUser();  
	    	if(getArguments().containsKey(FOLLOWER_FRAG_KEY)) {
	    		isFollowerFrag = getArguments().getBoolean(FOLLOWER_FRAG_KEY);
	    	}
	    }
	    configureActionBar();
		Activity parentActivity = getActivity();

		// A listener already given through setSheetListener is kept. The activity is used only as
		// a fallback.
		if (mListener == null && parentActivity instanceof ISheetListener) {
			mListener = (ISheetListener) parentActivity;
		}
		mMe = (User) getActivity().getIntent().getParcelableExtra("user.userKey");  
		// The adapter gets the viewing user and the sheet listener up front. Its rows are filled
		// later through setData and setMyFollowingData.
		mAdapter = new PeopleAdapter(parentActivity, false, mListener, mMe);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setFastScrollEnabled(true);
		
		QueryArgs args;
		
		if (isFollowerFrag) {
			args = FollowObject.FollowContract.queryArgsForUserBeingFollowed(mUser.getAffinityId());
		} else {
			args = FollowObject.FollowContract.queryArgsForUserThatIsFollowing(mUser.getAffinityId());
		}
		
		mFollowLoadWrapper = new LoadWrapper(this, savedInstanceState, mFollowLoadListener);
				
        // The second argument is true only for the viewer's own following list. That is the same
        // case in which the listener treats these rows as the viewer's full following set.
        mFollowLoadWrapper.start(args, mUser.getAffinityId().equalsIgnoreCase(mMe.getAffinityId()) && !isFollowerFrag);

		// Only constructed here; it stays unstarted until a main load finishes outside the
		// own-following case.
		mMyFollowingLoadWrapper = new LoadWrapper(this, savedInstanceState, myFollowingLoadListener);
	}
	
	private void configureActionBar() {
		if (mIsPhoneMode) {
			ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null) {
				String title = "";
				if(mUser != null) {
					title = TextUtil.fullname(getResources(), mUser);
				}
				// The subtitle is set only when a full name was found. Otherwise the title is left
				// empty and no subtitle is set.
				boolean validSubtitle = !TextUtils.isEmpty(title);
				if(validSubtitle) {
					actionBar.setSubtitle(isFollowerFrag ? getString(R.string.followers): getString(R.string.following));
				}
				if (!validSubtitle) {
					title = "";
				}
				actionBar.setTitle(title);
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				// TODO set the icon at the top to the profile icon / placeholder
				actionBar.setIcon(getResources().getDrawable(R.drawable.header_people));
				actionBar.setBackgroundDrawable(new ActionBarDrawable(mIsPhoneMode, getResources().getColor(R.color.action_bar_people), 
						getResources().getDisplayMetrics()));
			}
		}
	}
	
    private LoadWrapper.LoadWrapperCursorListener mFollowLoadListener = new LoadWrapper.LoadWrapperCursorListener() {
    	public void onCursorLoaded(Cursor cursor) {
			Timber.d("Loaded all follow data : " + cursor.getCount() + " users" );
			// The count is read before the cursor is walked and closed. It drives the empty
			// message, the count callback and the caller's view of the list size.
			int count = cursor.getCount();
			
			ArrayList<User> users = new ArrayList<User>();
			
			try {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						users.add(User.UserContract.fromCursor(cursor));
						cursor.moveToNext();
					}
				}
			} finally {
				cursor.close();
			}
			
			// With a count of 0, the list is hidden and the empty message is shown instead.
			handleContentViews(count);
			mAdapter.setData(orderUsers(users));
			
			if (mCountUpdater != null){
				if (isFollowerFrag){
					mCountUpdater.setFollowerCount(count);
				}
				else{
					mCountUpdater.setFollowingCount(count);
				}
			}
			
			// If this person has viewed themself and are viewing their following
			
			if ((mUser.getAffinityId().equalsIgnoreCase(mMe.getAffinityId())) && !isFollowerFrag) {
				// Load local data only in this case, assume this data is definitive.
				buildFollowingMap(users);
			} else {				
				// In every other case, the viewer's own following is fetched separately so rows
				// for people the viewer follows can be marked.
				loadMyFollowing();
			}
			
    	}
    };

    private LoadWrapper.LoadWrapperCursorListener myFollowingLoadListener = new LoadWrapper.LoadWrapperCursorListener() {
		public void onCursorLoaded(Cursor cursor) {
			// Keyed by affinity id, so a repeated id keeps the last row read.
			HashMap<String, User> myFollowingData = new HashMap<String, User>();
			
			try {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						User user = User.UserContract.fromCursor(cursor);
						myFollowingData.put(user.getAffinityId(), user);						

						cursor.moveToNext();
					}
					
					// Runs only when the cursor had at least one row. An empty result leaves the
					// adapter's previous map in place.
					mAdapter.setMyFollowingData(myFollowingData);
					configureActionBar();
				}
			} finally {
				cursor.close();
			}
		}
	};
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Reads the persona id that PersonView.setPerson stored from the row's user.
		PersonView pv = (PersonView)view;
		String personaId = pv.getPersonaId();
		
		Bundle args = new Bundle();
		args.putString("personaId", personaId);

		SheetDescriptor desc = new SheetDescriptor(PersonDetailFragment.class,
				args);
		// With no sheet listener, the tap does nothing.
		if (mListener != null) {
			mListener.addSheetFragment(desc);
		}  

	}

	private ISheetListener mListener;

	@Override
	public void setSheetListener(ISheetListener listener) {
		mListener = listener;
	}
	
	public void setProfileCountUpdater(IProfileCountUpdater updater){
		mCountUpdater = updater;
	}
	
	private void handleContentViews(int size) {
		// Hidden on the first result, whatever its size.
		mProgressBar.setVisibility(TextView.INVISIBLE);
		if (size > 0) {
			mEmptyListMessageContainer.setVisibility(TextView.INVISIBLE);
			mList.setVisibility(TextView.VISIBLE);			
		} else {
			int messageTemplateId = (isFollowerFrag ? R.string.profile_no_followers : R.string.profile_no_following);
			String messageTemplate = getResources().getString(messageTemplateId);
			String firstName = (mUser != null ? mUser.getFirstName() : null);
			// Example: a first name of "Ann" fills the template's placeholder with "Ann". A null
			// or empty first name uses "This user" instead.
			String substitutedTemplate = (TextUtils.isEmpty(firstName) ? "This user" : firstName);
			mEmptyListMessage.setText(String.format(messageTemplate, substitutedTemplate));
			mList.setVisibility(TextView.INVISIBLE);			
			mEmptyListMessageContainer.setVisibility(TextView.VISIBLE);
		}
	}
		
	// Assemble the list of following people into the adapter map
	private void buildFollowingMap(ArrayList<User> followingList) {
		// Used only when the list shown is the viewer's own following, so every listed user counts
		// as followed.
		HashMap<String, User> myFollowingData = new HashMap<String, User>();
		for (User followingPerson : followingList) {
			myFollowingData.put(followingPerson.getAffinityId(), followingPerson);
		}
		mAdapter.setMyFollowingData(myFollowingData);
	}
	
	private ArrayList<User> orderUsers(ArrayList<User> users) {
		// Sorts the given list in place and returns the same list. Equal last names keep their
		// order because Collections.sort is stable. For example, "smith" and "Adams" sort as
		// Adams, then smith, since case is ignored.
		Collections.sort(users, new Comparator<User>() {
			@Override
			public int compare(User user1, User user2) {
				return user1.getLastName().compareToIgnoreCase(user2.getLastName());
			}			
		});
		return users;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both wrappers are destroyed and cleared. The following loader may never have been
		// started, but it is destroyed all the same.
		if (mMyFollowingLoadWrapper != null) {
			mMyFollowingLoadWrapper.destroy();
			mMyFollowingLoadWrapper = null;
		}
		if (mFollowLoadWrapper != null) {
			mFollowLoadWrapper.destroy();
			mFollowLoadWrapper = null;
		}
	}
	
	private void loadMyFollowing() {
		// Queries what the viewing user follows, not what mUser follows.
		QueryArgs myQueryArgs = FollowObject.FollowContract.queryArgsForUserThatIsFollowing(mMe.getAffinityId());
		// Started once: the wrapper follows later changes itself, and restarting it would fetch
		// again, reloading the list that calls this.
		if (mMyFollowingLoadWrapper.queryArgs == null) {
			mMyFollowingLoadWrapper.start(myQueryArgs, true);
		}
	}

}
