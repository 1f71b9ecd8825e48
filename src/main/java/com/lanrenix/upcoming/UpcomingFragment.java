/*
 * Shows upcoming events as a date-grouped list with a calendar: for one course when the launching
 * intent carries a courseCampusId above zero, and for all events when it is -1. onActivityCreated
 * reads the intent, builds the adapter and calendar state, then starts an event loader whose
 * onCursorLoaded rebuilds upcomingItems, refreshes the adapter, scrolls towards today and marks
 * calendar days. In course mode a second loader fetches the course's menu items and attaches them
 * to events by id, which is what makes rows clickable; tapping a row opens a content sheet through
 * the sheet listener. upcomingItems and displayedItemMap are shared by both loaders, the calendar
 * callbacks and scrolling.
 */
package com.lanrenix.upcoming;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanrenix.R;
import com.lanrenix.calendar.CalendarView;
import com.lanrenix.coursecontent.CourseContentSheetFragment;
import com.lanrenix.util.OCUtil;
import com.dratetia.api.data.Course;
import com.dratetia.api.data.CourseMenuItem;
import com.dratetia.api.data.UpcomingEventItem;
import com.dratetia.api.data.User;
import com.dratetia.api.data.UserCourseInfo;
import com.dratetia.api.data.When;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.DateUtil;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class UpcomingFragment extends Fragment implements LoadWrapper.LoadWrapperCursorListener, AdapterView.OnItemClickListener, ISheetFragment, CalendarView.CalendarListener {
	public static final String FRAG_KEY = "UpcomingFragmentKey";
    /**
     * -1 means no course; any value above zero switches on course mode for the adapter, the
     * menu-item loader and the click handling.
     */
    private long mCourseId = -1L;

	private ListView listView;

    private boolean mIsPhoneMode;

    private UpcomingAdapter mAdapter;
	private ArrayList<UpcomingEventItem> upcomingItems;
	/**
	 * Maps a day-of-month string to the first event on that day in the calendar's visible period;
	 * rebuilt by loadItemsOnCalendar and read when a day is tapped.
	 */
	private HashMap<String, UpcomingEventItem> displayedItemMap;

    private ISheetListener mListener;
	private LoadWrapper mLoaderWrapper;
    private LoadWrapper mMenuItemLoadWrapper;

    private CalendarView mCalendarView;

    private User mMe;
    private UserCourseInfo mUserCourseInfo;

	/**
	 * Builds a new Fragment from the given hash arguments
	 *
	 * @param args arguments bundle to pass to the fragment
	 * @return A new fragment with the given arguments.
	 */
	public static UpcomingFragment newInstance(Bundle args) {
        UpcomingFragment upcomingFragment = new UpcomingFragment();
        upcomingFragment.setArguments(args);
		return upcomingFragment;
	}

    /**
     * Sets the listener for callers whose activity is not an ISheetListener; onActivityCreated
     * replaces it when the activity is one.
     */
    public static UpcomingFragment newInstanceUpcomingFragment(ISheetListener listener) {
        UpcomingFragment fragment = new UpcomingFragment();
        fragment.setSheetListener(listener);
        return fragment;
    }

    @Override
    public void setSheetListener(ISheetListener listener) {
        mListener = listener;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The retained instance keeps its fields, including the loaders, across configuration
		// changes, so onResume starts a load only when none exists.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;

		view = inflater.inflate(R.layout.frag_upcoming, container, false);

		listView = (ListView) view.findViewById(R.id.upcoming_list);

        mCalendarView = (CalendarView) view.findViewById(R.id.calendar);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        Intent intent = this.getActivity().getIntent();
        mCourseId = intent.getLongExtra("courseCampusId", -1L);
        // The user is needed later to look up whether they instruct the course when a row is
        // clicked.
        mMe = intent.getParcelableExtra("user.userKey");

        if (getActivity() instanceof ISheetListener) {
            mListener = (ISheetListener) this.getActivity();
        }

        // decide who we are based on window size
        mIsPhoneMode = OCUtil.isPhoneMode(getActivity());

		mAdapter = new UpcomingAdapter(getActivity(), mCourseId > 0L);

        // Must run before any load finishes, since the loader callbacks use the list and map
        // created there.
        setupCalendar();

		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

        // if we have an id, go grab the date and time for all the menu items for this course
        if (mCourseId > 0L) {
            QueryArgs argsMenuItems = new QueryArgs(CourseMenuItem.CourseMenuItemContract.CONTENT_URI,
                    CourseMenuItem.CourseMenuItemContract.ALL_COLUMNS,
                    "courseMenuItemCourseId =? ",
                    new String[] {String.valueOf(mCourseId)},
                    null);

            mMenuItemLoadWrapper = new LoadWrapper(this,
                    savedInstanceState,
                    menuItemLoadedListener);

            mMenuItemLoadWrapper.start(argsMenuItems, true);
        }

		// onCursorLoaded requeries the menu items once their wrapper has loaded any (state 1 alone
		// was only "still fetching", which left reloaded events without their menu items), so
		// attaching reruns against the new event list.
		initiateDataLoad(savedInstanceState, mCourseId);
    }

    @Override
	public void onResume() {
		super.onResume();

		if (mLoaderWrapper == null) {
			mCourseId = this.getActivity().getIntent().getLongExtra("courseCampusId", -1L);
			// Passes no saved state, so the load starts fresh.
			initiateDataLoad(null, mCourseId);
		}
	}

	private void initiateDataLoad(Bundle savedInstanceState, long courseId) {
		QueryArgs mArgs;

		// Only -1 selects the all-events query; any other id, including 0, uses the per-course
		// query, although the adapter is in course mode only above zero.
		if (courseId == -1L) {
			mArgs = UpcomingEventItem.UpcomingEventItemContract.getQueryArgs();
		} else {
			mArgs = UpcomingEventItem.UpcomingEventItemContract.getQueryArgsForCourse(String.valueOf(courseId));
		}

		// This fragment is the listener, so results arrive in onCursorLoaded.
		mLoaderWrapper = new LoadWrapper(this, savedInstanceState, this);
		mLoaderWrapper.start(mArgs, true);
	}

    @Override
	public void onDestroy() {
		if (mMenuItemLoadWrapper != null) {
			mMenuItemLoadWrapper.destroy();
			mMenuItemLoadWrapper = null;
		}
		
		if(mLoaderWrapper != null){
			mLoaderWrapper.destroy();
			mLoaderWrapper = null;
		}
		
		super.onDestroy();
	}

    /**
     * Indexes the loaded menu items by id string, attaches to each current event the menu item
     * whose id equals the event's id, then refreshes the list and calendar. The cursor is closed
     * in every case, and an empty cursor or a missing adapter leaves the events unchanged.
     */
    private LoadWrapper.LoadWrapperCursorListener menuItemLoadedListener = new LoadWrapper.LoadWrapperCursorListener() {

        @Override
        public void onCursorLoaded(Cursor cursor) {
            try {
                CourseMenuItem menuItem;
                HashMap<String, CourseMenuItem> menuItems = new HashMap<String, CourseMenuItem>();

                if (mAdapter != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        menuItem = CourseMenuItem.CourseMenuItemContract.fromCursor(cursor);

                        menuItems.put(String.valueOf(menuItem.getId()), menuItem);

                        cursor.moveToNext();
                    }

                    for (UpcomingEventItem item : upcomingItems) {
                        // Events without a matching menu item, including generated ones with id
                        // -1, get null and so stay unclickable in the adapter.
                        item.setCourseMenuItem(menuItems.get(String.valueOf(item.getId())));
                    }

                    mAdapter.updateData(upcomingItems);

                    loadItemsOnCalendar();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    };

    private void setupCalendar() {
        mCalendarView.setCalendarListener(this);
		upcomingItems = new ArrayList<UpcomingEventItem>();
		displayedItemMap = new HashMap<String, UpcomingEventItem>();
    }

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		UpcomingVO item = mAdapter.getItem(position);

        // Id -1 marks generated course start and end entries, which open nothing.
        if (item != null && item.item.getId() != -1L) {
			Bundle fragArgs = new Bundle();
			fragArgs.putString("courseMenuItemId", String.valueOf(item.item.getId()));
			fragArgs.putFloat("com.tackmobile.sheets.KEY_SHEET_WIDTH", 1.0F);

            // The course info is fetched once, on the first click in course mode, and reused for
            // later clicks.
            if (mCourseId > 0L && mUserCourseInfo == null) {
                mUserCourseInfo = UserCourseInfo.UserCourseInfoContract.blockingGetUserInfoForCourse(getActivity(),
                        String.valueOf(mMe.getId()),
                        String.valueOf(mCourseId));
            }

			if (mUserCourseInfo != null) {
				// When the lookup returned nothing, the instructor flag is left out of the
				// arguments.
				fragArgs.putBoolean("isInstructorForCourse", mUserCourseInfo.isUserIsInstructorForCourse());
			}

			SheetDescriptor desc = new SheetDescriptor(CourseContentSheetFragment.class, fragArgs);

            // Needs mListener, set either from the activity in onActivityCreated or through
            // setSheetListener.
            mListener.addSheetFragment(desc);
		}
	}

	/**
	 * The query tool has successfully fetched a cursor
	 *
	 * @param cursor the newly fetched cursor
	 */
	@Override
	public void onCursorLoaded(Cursor cursor) {

		if (mAdapter != null) {
			ArrayList<UpcomingEventItem> items = new ArrayList<UpcomingEventItem>();
			ArrayList<Course> courses = new ArrayList<Course>();
			
			// An empty cursor leaves the previous list, adapter and calendar as they were.
			if (mAdapter != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					items.add(UpcomingEventItem.UpcomingEventItemContract.fromCursor(cursor));
					cursor.moveToNext();
				}

				// Replacing the shared list lets the menu-item listener, calendar marking and
				// scrolling all work on the new events.
				upcomingItems = items;

				mAdapter.updateData(upcomingItems);

				// Scrolling is animated only outside phone mode.
				scrollToNearestItemForDate(System.currentTimeMillis(), !mIsPhoneMode);

				loadItemsOnCalendar();

                // The course id check also guards the dereference, since the menu loader is
                // created only for ids above zero.
                if (mCourseId > 0L && mMenuItemLoadWrapper.currentDataState() != LoadWrapper.DATA_STATE_NOT_LOADED) {
                    mMenuItemLoadWrapper.requery();
                }
			}
		}
	}
	
	/**
	 * Appends generated entries to the given list in place and returns it: a start entry for each
	 * course with a start date above zero, and a completion entry for each course whose end date
	 * is not earlier than the current time after getTimeWithoutGmtBias. The entries are unsorted
	 * here; the adapter sorts them.
	 */
	private ArrayList<UpcomingEventItem> mergeInSchedulesToUpcomingEvents(ArrayList<UpcomingEventItem> items, ArrayList<Course> courses) {
		UpcomingEventItem startDateItem;
		UpcomingEventItem endDateItem;
		boolean toStart;
		boolean toEnd;

		for (Course course : courses) {
			// only add a start entry if the course has a start date
			if (course.getStartDate() > 0) {
				toStart = true;
				startDateItem = createDateItemForCourse(course, toStart);
				items.add(startDateItem);
			}
            if (course.getEndDate() >= DateUtil.getTimeWithoutGmtBias(System.currentTimeMillis())) {
				toEnd = false;
				endDateItem = createDateItemForCourse(course, toEnd);
				items.add(endDateItem);
			}
		}

		return items;
	}
	
	private UpcomingEventItem createDateItemForCourse(Course course, boolean isStartDate) {
		UpcomingEventItem item = new UpcomingEventItem();
		When when = new When();

		// Id and course id -1 mark the entry as generated, so the adapter highlights it, leaves it
		// out of header counts and disables it, and clicks ignore it.
		item.setCourseId(-1L);
		item.setTitleHeading(course.getTitle());
		item.setId(-1L);

		if (isStartDate) {
			item.setTitle(getActivity().getString(R.string.course_start));
			when.setTimeLong(course.getStartDate());
		} else {
			item.setTitle(getActivity().getString(R.string.course_complete));
			when.setTimeLong(course.getEndDate());
		}
		item.setWhen(when);
		return item;
	}
	
	/**
	 * For each event inside the calendar's visible week or month, adds its day-of-month string to
	 * the day list, once per event, and keeps the first such event per day in displayedItemMap.
	 * Events on the 5th, 5th and 9th give days 5, 5, 9 and map keys 5 and 9.
	 */
	private void loadItemsOnCalendar() {
		Calendar itemCal;
		ArrayList<String> itemDays = new ArrayList<String>();
		displayedItemMap.clear();
        boolean sameTimePeriod;

		for (UpcomingEventItem item : upcomingItems) {
			itemCal = Calendar.getInstance();
			itemCal.setTimeInMillis(DateUtil.getTimeInGmt(item.getWhen().getTime()));
            if (mCalendarView.isWeekMode()) {
                sameTimePeriod = DateUtil.isWithinOneWeek(mCalendarView.getWeek(), itemCal);
            } else {
                sameTimePeriod = DateUtil.isSameMonth(mCalendarView.getMonth(), itemCal);
            }

			if (sameTimePeriod) {
				String dayString = Integer.toString(itemCal.get(Calendar.DAY_OF_MONTH));
				itemDays.add(dayString);
				if (!displayedItemMap.containsKey(dayString)) {
					displayedItemMap.put(dayString, item);
				}
			}
		}

		mCalendarView.setItems(itemDays);
	}
	
	/**
	 * Picks the first event in upcomingItems order that is later than the given time or on the
	 * same day, and scrolls to the header row above it in the adapter.
	 */
	private void scrollToNearestItemForDate(long date, boolean animate) {
		int scrollPosition = -1;
		Calendar itemCal = Calendar.getInstance();
		Calendar dateCal = Calendar.getInstance();
		dateCal.setTimeInMillis(date);

		for (UpcomingEventItem item : upcomingItems) {
			itemCal.setTimeInMillis(DateUtil.getTimeInGmt(item.getWhen().getTime()));
			if (item.getWhen().getTime() - date > 0 || DateUtil.isSameDay(itemCal, dateCal)) {
				scrollPosition = mAdapter.getPosition(item);
				break;
			}
		}

		// didn't find one in the future so just scroll to the bottom
		if (-1 == scrollPosition) {
			scrollPosition = mAdapter.getCount() - 1;
		}

		// Scrolling is animated only on API levels above 15 when requested; otherwise the list
		// jumps straight to the row.
		if ((android.os.Build.VERSION.SDK_INT > 15) && animate) {
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				listView.smoothScrollToPositionFromTop(scrollPosition, 0);
			}
		} else {
			listView.setSelection(scrollPosition);
		}
	}

	@Override
	public void calendarDaySelected(String day) {
		// Days with no event in the visible period are not in the map, so tapping them does
		// nothing.
		UpcomingEventItem selectedItem = displayedItemMap.get(day);
		if (selectedItem != null) {
			Calendar itemCal = Calendar.getInstance();
			itemCal.setTimeInMillis(DateUtil.getTimeInGmt(selectedItem.getWhen().getTime()));
			mCalendarView.setSelectedDay(itemCal);

            if ((Build.VERSION.SDK_INT > 15)) {
                if (Build.VERSION.SDK_INT >= 11) {
                    listView.smoothScrollToPositionFromTop(mAdapter.getPosition(selectedItem), 0);
                }
            }  else {
                listView.setSelection(mAdapter.getPosition(selectedItem));
            }
		}
	}

	@Override
	public void calendarChanged() {
        // After the visible period changes, scrolls from the start time of the shown week or
        // month, then marks that period's days again.
        scrollToNearestItemForDate((mCalendarView.isWeekMode() ? mCalendarView.getWeek().getTimeInMillis() : mCalendarView.getMonth().getTimeInMillis()), true);
        loadItemsOnCalendar();
	}
}
