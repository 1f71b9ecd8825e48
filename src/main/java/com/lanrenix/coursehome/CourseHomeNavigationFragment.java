/*
 * Shows a list of course navigation tools and turns a tap into a SheetDescriptor that it hands to
 * the hosting activity. In onActivityCreated it reads the course id and user from the activity's
 * intent. It then either restores the item list from saved state or starts a LoadWrapper query for
 * the user's info in this course. When that cursor arrives, the listener decides whether the user
 * counts as an instructor, builds the tool list, pushes it into the adapter and drops the wrapper.
 * A click looks up the item at that position and maps its id to a descriptor for the matching
 * fragment class.
 */
package com.lanrenix.coursehome;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.coursecontent.CourseContentSheetFragment;
import com.lanrenix.docsharing.DocSharingFragment;
import com.lanrenix.gradebook.GradebookFragment;
import com.lanrenix.navigation.NavigationItem;
import com.lanrenix.navigation.NavigationListener;
import com.lanrenix.people.PeopleFragment;
import com.lanrenix.submissions.SubmissionsFragment;
import com.dratetia.api.data.CourseTool;
import com.dratetia.api.data.User;
import com.dratetia.api.data.UserCourseInfo;
import com.dratetia.api.loader.LoadWrapper;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.SheetDescriptor;

import java.util.ArrayList;
import java.util.List;

public class CourseHomeNavigationFragment  extends Fragment implements AdapterView.OnItemClickListener{

	private static final String NAVIGATION_ITEMS = "navItems";

	/**
	 * Set only when the host activity implements NavigationListener; clicks are ignored while it
	 * is null.
	 */
	private NavigationListener mListener;
	
	/** Course Id */
	private long mCourseId;
	
	// Course Nav items
	private ArrayList<NavigationItem> mNavigationItems;
	
	/**
	 * Non-null only while the course-info load is pending, and onSaveInstanceState relies on that
	 * to tell a finished list from an unfinished one.
	 */
	private LoadWrapper mCourseViewLoadWrapper;
	
	private CourseHomeNavigationAdapter mAdapter;
	
	/**
	 * Listener receiving the loaded UserCourseInfo
	 */
	private LoadWrapper.LoadWrapperCursorListener mCourseInfoLoaderWrapperListener =
		new LoadWrapper.LoadWrapperCursorListener() {

			@Override
			public void onCursorLoaded(Cursor cursor) {
				// An empty cursor leaves the wrapper alive and the list unchanged, so only a row
				// that parses into a UserCourseInfo produces items.
				if(cursor.moveToFirst()) {
					UserCourseInfo info = UserCourseInfo.UserCourseInfoContract.fromCursor(cursor);
					// The wrapper is destroyed and nulled before the list is built, so later saves
					// store the finished items instead of the wrapper state.
					mCourseViewLoadWrapper.destroy();
					mCourseViewLoadWrapper = null;
					if(info != null) {
						mListener.courseIntroReady();
						boolean isInstructor = info.isUserIsInstructorForCourse();
						if(!isInstructor) {
							// A user who is not flagged as instructor is still treated as one when
							// the role type matches this fixed string, compared
							// case-insensitively.
							isInstructor = info.getRoleTypeForCourse().equalsIgnoreCase("tast");
						}
						mNavigationItems = generateCourseTools(isInstructor);
						mAdapter.updateItems(mNavigationItems);
					}
				}
				cursor.close();
			}
		};
	
	public static CourseHomeNavigationFragment newInstance(Bundle args) {
		CourseHomeNavigationFragment f = new CourseHomeNavigationFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.frag_course_home_navigation, container, false);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		if(getActivity() instanceof NavigationListener){
			mListener = (NavigationListener) getActivity();
		}
		
		final Intent intent = getActivity().getIntent();
		// Falls back to -1 when the intent carries no course id.
		mCourseId = intent.getLongExtra("courseCampusId", -1);
        User mMe = intent.getParcelableExtra("user.userKey");

		//see if we have a saved state
		if(savedInstanceState != null && savedInstanceState.containsKey(NAVIGATION_ITEMS)) {
			// A saved list means the earlier load had completed, so no new query is started.
			mNavigationItems = savedInstanceState.<NavigationItem>getParcelableArrayList(NAVIGATION_ITEMS);
		}else{
			
				mNavigationItems = new ArrayList<NavigationItem>();
				
				//load the user's info for this course
				mCourseViewLoadWrapper = new LoadWrapper(this, savedInstanceState, mCourseInfoLoaderWrapperListener);
				QueryArgs qa = UserCourseInfo.UserCourseInfoContract.generateQueryArgsForUserAndCourse(mMe.getId(), mCourseId);
				mCourseViewLoadWrapper.start(qa,true);
		}
		
		mAdapter = new CourseHomeNavigationAdapter(getActivity());
		// Until the load finishes this shows an empty list, because mNavigationItems starts out
		// empty.
		mAdapter.updateItems(mNavigationItems);
	
		AbsListView list = (AbsListView) getView().findViewById(R.id.coursehome_navigation_list);
		list.setOnItemClickListener(this);
		list.setAdapter(mAdapter);
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Items are saved only once loading is done; a pending load saves the wrapper's state
        // instead, and restore then takes the query branch.
        if(mNavigationItems != null && mCourseViewLoadWrapper == null) {
        	outState.putParcelableArrayList(NAVIGATION_ITEMS, mNavigationItems);
        }
        
        if(mCourseViewLoadWrapper != null) {
        	mCourseViewLoadWrapper.saveInstanceState(outState);
        }
    }
    
    public void onDestroy() {
    	super.onDestroy();
    	if (mCourseViewLoadWrapper!= null){
    		mCourseViewLoadWrapper.destroy();
    		mCourseViewLoadWrapper = null;
    	}
    }
	
	/**
	 * Content always comes first and People last. For example, a non-instructor with doc sharing
	 * active gets Content, Submissions, Gradebook, DocSharing, People, while an instructor without
	 * it gets Content and People only.
	 */
	private ArrayList<NavigationItem> generateCourseTools(boolean userIsInstructor) {
		// Checks doc-sharing status through a blocking lookup keyed by the course id as a string.
		boolean isDocSharingActive = CourseTool.CourseToolContract.blockingIsCourseToolActiveForCourse(getActivity(), CourseTool.CourseToolType.DocSharing, String.valueOf(mCourseId));
		ArrayList<NavigationItem> items = new ArrayList<NavigationItem>();
		items.add(NavigationItem.TOOL_CONTENT);
		if(!userIsInstructor) {
			items.add(NavigationItem.TOOL_SUBMISSIONS);
			items.add(NavigationItem.TOOL_GRADEBOOK);
		}
		if(isDocSharingActive){
			items.add(NavigationItem.TOOL_DOCSHARING);
		}
		items.add(NavigationItem.TOOL_PEOPLE);
		return items;
	}
	 
	private SheetDescriptor descriptorForId(int id){
		SheetDescriptor d = null;
		Bundle args;
		
		// When arguments exist, this writes into a copy of the fragment's argument Bundle, so the
		// width key set for Content does not reach descriptors built later.
		if(getArguments() != null){
			args = new Bundle(getArguments());
		}else{
			args = new Bundle();	
		}
		
		// Ids that match no case leave d null, and that null is what reaches
		// onNavigationItemSelected.
		switch(id){
		case 8:
			// Only the content sheet gets an explicit full width of 1.0.
			args.putFloat("com.tackmobile.sheets.KEY_SHEET_WIDTH", 1.0f);
			d = new SheetDescriptor(CourseContentSheetFragment.class, args);
			break;
		case 2:
			d = new SheetDescriptor(SubmissionsFragment.class, args);
			break;
		case 4:
			d = new SheetDescriptor(GradebookFragment.class, args);
			break;
		case 5:
			d = new SheetDescriptor(PeopleFragment.class, args);
			break;
		case 6:
			d = new SheetDescriptor(DocSharingFragment.class, args);
		}
		return d;
	}
	
	public class CourseHomeNavigationAdapter extends BaseAdapter {
		/**
		 * The adapter's own list; updateItems copies into it, so later changes to the caller's
		 * list do not show until updateItems is called again.
		 */
		private List<NavigationItem> mNavigationItems;
		private LayoutInflater inflater;

		public CourseHomeNavigationAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			mNavigationItems = new ArrayList<NavigationItem>();
		}
		
		public void updateItems(ArrayList<NavigationItem> courseNavItems) {
			mNavigationItems.clear();
			// A null or empty argument leaves the adapter empty after the clear.
			if(courseNavItems != null && !courseNavItems.isEmpty()) {
				mNavigationItems.addAll(courseNavItems);
			}
			notifyDataSetChanged();
		}

		@Override
		public NavigationItem getItem(int position) {
			return mNavigationItems.get(position);
		}

		@Override
		public int getCount() {
			return mNavigationItems.size();
		}
		
		private class NavTag {
			public final TextView titleText;
			public final ImageView iconImage;

			public NavTag(View root) {
				titleText = (TextView)root.findViewById(R.id.label_text);
				iconImage = (ImageView)root.findViewById(R.id.icon);
			}
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across updateItems calls.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if(view == null) {
				view = inflater.inflate(R.layout.item_course_navigation, parent, false);
				// The NavTag caches the child lookups so recycled rows skip findViewById.
				view.setTag(new NavTag(view));
			} 
			
			NavTag tag = (NavTag) view.getTag();
			
			NavigationItem navigationItem = getItem(position);
			tag.titleText.setText(navigationItem.labelResId);
			tag.iconImage.setImageResource(navigationItem.iconId);
			
			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(mListener != null){
			NavigationItem item = mAdapter.getItem(position);
			// The descriptor is keyed by the item's own id, not by the list position or the
			// adapter id.
			mListener.onNavigationItemSelected(descriptorForId(item.id));
		}
		
	}
}
