/*
 * Shows upcoming events as dated rows grouped under section headers and drawn along a vertical
 * connector line, either for one course or across all courses. onActivityCreated reads the course
 * id and user from the activity intent. With a positive course id it first loads that course's
 * menu items into mMenuItems and queries events only after that; otherwise it queries events
 * directly. Both queries run through LoadWrapper instances, and the event listener rebuilds the
 * list in refreshList. Tapping a row that carries a menu item opens a course content sheet through
 * the ISheetListener.
 */
package com.lanrenix.sage;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.coursecontent.CourseContentSheetFragment;
import com.dratetia.api.data.CourseMenuItem;
import com.dratetia.api.data.UpcomingEventItem;
import com.dratetia.api.data.User;
import com.dratetia.api.data.UserCourseInfo;
import com.dratetia.api.loader.LoadWrapper;
import com.dratetia.api.util.DateUtil;
import com.tack.android.util.QueryArgs;
import com.tackmobile.sheets.ISheetFragment;
import com.tackmobile.sheets.ISheetListener;
import com.tackmobile.sheets.SheetDescriptor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SageUpcomingFragment extends Fragment implements ISheetFragment {

    /**
     * Row limit checked only for the this-week and this-month sections. The check is strictly
     * greater and runs before the count is incremented, so such a section shows up to four rows.
     */
    private static final int SECTION_LIMIT = 3;
    /**
     * Both wrappers are created in onActivityCreated and destroyed and nulled in onDestroy; the
     * menu wrapper is started only in course mode.
     */
    private LoadWrapper mUpcomingLoadWrapper = null;
    private LoadWrapper mMenuItemLoadWrapper = null;
    /**
     * Course menu items keyed by id, replaced as a whole on each menu load; it stays empty in
     * dashboard mode, so events get no menu item there.
     */
    private HashMap<Long, CourseMenuItem> mMenuItems = new HashMap<>();
    /**
     * Set from the courseCampusId extra, -1 when absent; any value above zero selects course mode.
     */
    private Long mCourseId;
    /**
     * Row layout chosen in onActivityCreated: the course variant or the dashboard variant.
     */
    private int mItemLayoutId;

    /**
     * Kept as a child of mUpcomingList and added back after each clear in refreshList.
     */
    private ProgressBar mLoadingIndicator;
    private LinearLayout mUpcomingList = null;

    /**
     * User from the intent, used only to look up instructor status when a row is tapped.
     */
    private User mMe;

    /**
     * String resource for each section header; every SectionType value has an entry, so
     * getSectionHeader always finds one.
     */
    private static final Map<SectionType, Integer> SECTION_HEADERS = new HashMap<>();
    static {
        SECTION_HEADERS.put(SectionType.TODAY, R.string.today);
        SECTION_HEADERS.put(SectionType.TOMORROW, R.string.tomorrow);
        SECTION_HEADERS.put(SectionType.THIS_WEEK, R.string.this_week);
        SECTION_HEADERS.put(SectionType.THIS_MONTH, R.string.this_month);
        SECTION_HEADERS.put(SectionType.UPCOMING, R.string.upcoming);
        SECTION_HEADERS.put(SectionType.UNKNOWN, R.string.unknown);

    }

    /**
     * "d" gives the day of the month without padding, e.g. "7". "EEE" gives the short day of the
     * week, e.g. "Tue" (a single "c" gave the weekday number under ICU and is not a Java pattern).
     */
    private static SimpleDateFormat sdfDate = new SimpleDateFormat("d");
    private static SimpleDateFormat sdfDay = new SimpleDateFormat("EEE");

    /**
     * Events from the latest cursor load, rebuilt on each load and walked in cursor order by
     * refreshList.
     */
    ArrayList<UpcomingEventItem> mEventItems;

    /**
     * Fills mMenuItems from the menu cursor and only then starts the event query, so events are
     * matched against menu items that are already loaded.
     */
    private LoadWrapper.LoadWrapperCursorListener menuItemLoadedListener = new LoadWrapper.LoadWrapperCursorListener() {

        @Override
        public void onCursorLoaded(Cursor cursor) {

            try {
                mMenuItems = new HashMap<Long, CourseMenuItem>();

                if (cursor.moveToFirst()) {

                    // loop over all records
                    while (!cursor.isAfterLast()) {

                        // Map each menu item by its id
                        CourseMenuItem item = CourseMenuItem.CourseMenuItemContract.fromCursor(cursor);
                        mMenuItems.put(item.getId(), item);
                        cursor.moveToNext();
                    }
                }
            } finally {
                // The finally block closes the cursor even if building an item throws; in that
                // case the event query below is not reached.
                if (cursor != null) {
                    cursor.close();
                }
            }
            queryUpcomingItems();
        }
    };

    /**
     * Builds mEventItems from the event cursor and also receives fetch start and end callbacks to
     * show or hide the loading indicator.
     */
    private LoadWrapper.LoadWrapperCursorListener upcomingLoadedListener = new LoadWrapper.LoadWrapperListener() {
        @Override
        public void onCursorLoaded(Cursor cursor) {
            mEventItems = new ArrayList<>();
            // Captured before the cursor is consumed and passed to refreshList, which shows the
            // spinner instead of the empty message when this is true and no rows were built.
            boolean willFetch = mUpcomingLoadWrapper.willFetch();
            try {
                if (cursor.moveToFirst()) {

                    // loop over all records
                    while (!cursor.isAfterLast()) {

                        UpcomingEventItem item = UpcomingEventItem.UpcomingEventItemContract.fromCursor(cursor);
                        // Looks up the menu item by the event's own id; a missing key gives null,
                        // which later leaves the row's detail link invisible and the row not
                        // clickable.
                        item.setCourseMenuItem(mMenuItems.get(item.getId()));
                        mEventItems.add(item);
                        cursor.moveToNext();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            refreshList(willFetch);
        }

        @Override
        public void onFetchStart() {
            showProgress();
        }

        @Override
        public void onFetchEnded() {
            hideProgress();
        }
    };


    @Override
    public void setSheetListener(ISheetListener listener) {
        mListener = listener;
    }

    /**
     * Set through setSheetListener, or taken from the activity in onActivityCreated when the
     * activity implements ISheetListener and none was set.
     */
    private ISheetListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mUpcomingList = (LinearLayout)inflater.inflate(R.layout.view_sage_upcoming, null);
        return mUpcomingList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mListener == null && getActivity() instanceof ISheetListener) {
            mListener = (ISheetListener)getActivity();
        }
        // Both wrappers must exist before either query method runs, because each query starts one
        // of them.
        mMenuItemLoadWrapper = new LoadWrapper(this, savedInstanceState, menuItemLoadedListener);
        mUpcomingLoadWrapper = new LoadWrapper(this, savedInstanceState, upcomingLoadedListener);

        Intent intent =  getActivity().getIntent();
        mCourseId = intent.getLongExtra("courseCampusId", -1);
        mMe = intent.getParcelableExtra("user.userKey");

        // Course mode uses the course row layout and loads menu items first; the event query then
        // follows from menuItemLoadedListener.
        if (mCourseId > 0) {
            mItemLayoutId = R.layout.item_sage_upcoming_course;
            queryMenuItems();
        } else {
            mItemLayoutId = R.layout.item_sage_upcoming_dashboard;
            queryUpcomingItems();
        }
    }


    @Override
    public void onDestroy() {

        if (mMenuItemLoadWrapper != null) {
            mMenuItemLoadWrapper.destroy();
            mMenuItemLoadWrapper = null;
        }

        if (mUpcomingLoadWrapper != null) {
            mUpcomingLoadWrapper.destroy();
            mUpcomingLoadWrapper = null;
        }

        super.onDestroy();
    }

    /**
     * Selects every column of the menu items whose course id matches mCourseId; the results arrive
     * in menuItemLoadedListener.
     */
    private void queryMenuItems() {
        QueryArgs queryArgs = new QueryArgs(
                CourseMenuItem.CourseMenuItemContract.CONTENT_URI,
                CourseMenuItem.CourseMenuItemContract.ALL_COLUMNS,
                "courseMenuItemCourseId =? ",
                new String[] {
                        String.valueOf(mCourseId)
                },
                null);
        mMenuItemLoadWrapper.start(queryArgs, true);

    }

    private void queryUpcomingItems() {
        // The query window runs from DateUtil's today to one month ahead, and it is filtered by
        // course in course mode.
        Date today = DateUtil.getToday();
        Date nextMonth = DateUtil.getMonthsFromToday(1);
        QueryArgs queryArgs;
        if (mCourseId > 0) {
             queryArgs = UpcomingEventItem.UpcomingEventItemContract.getQueryArgsForCourseBetweenDates(String.valueOf(mCourseId), today, nextMonth);

        } else {
             queryArgs = UpcomingEventItem.UpcomingEventItemContract.getQueryArgsBetweenDates(today, nextMonth);

        }

        mUpcomingLoadWrapper.start(queryArgs, true);
    }

    private void hideProgress() {
        mLoadingIndicator.setVisibility(View.GONE);
    }

    private void showProgress() {
        // bringToFront moves the indicator to the end of the list's children, so in the empty case
        // it appears below the header added just before it.
        mLoadingIndicator.bringToFront();
        mLoadingIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds all rows from mEventItems. Rows stop at the first event in an unknown section, at a
     * new section other than today or tomorrow once any row exists, or when a week or month
     * section is full. For example, two events today followed by one this week give a Today header
     * and two rows; the week event ends the loop because totalCount is 2.
     */
    private void refreshList(boolean willFetch) {

        mUpcomingList.removeAllViews();

        // removeAllViews also removed the indicator, so it is put back as the first child, hidden.
        mUpcomingList.addView(mLoadingIndicator);
        mLoadingIndicator.setVisibility(View.GONE);

        Date prevDate = null;
        SectionType prevSection = null;

        int sectionCount = 0;
        int totalCount = 0;
        for (UpcomingEventItem item : mEventItems) {
            Date date = new Date(DateUtil.getTimeInGmt(item.getWhen().getTime()));
            SectionType section = getSectionType(date);

            // True when this event falls on a different day from the previous one; only then does
            // the row show its date and weekday.
            boolean sameDay = !DateUtil.isSameDay(date, prevDate);
            // True when the section differs from the previous item's, including the first item,
            // where prevSection is null.
            boolean sameSection = !section.equals(prevSection);
            boolean invalidSection = section == SectionType.UNKNOWN;
            // A later section may appear only as the first section shown; today and tomorrow may
            // follow other rows.
            boolean sectionBlocked = section != SectionType.TODAY && section != SectionType.TOMORROW && totalCount > 0;
            boolean sectionCapacityReached = (section == SectionType.THIS_WEEK || section == SectionType.THIS_MONTH)
                                            && sectionCount > SECTION_LIMIT;
            if (invalidSection || (sameSection && sectionBlocked) || sectionCapacityReached) {
                break;
            } else if (sameSection) {

                // starting a new section, reset
                sectionCount = 0;
                addHeaderItem(section);
            }

            addEventItem(item, sameDay);
            prevDate = date;
            prevSection = section;
            totalCount++;
            sectionCount++;
        }

        // When nothing is shown, the list gets an Upcoming header plus either the spinner or the
        // empty message.
        if (totalCount == 0) {
            // no items, set default background
            getView().setBackgroundResource(R.drawable.card_background_default);

            addHeaderItem(SectionType.UPCOMING);
            if (willFetch) {
                // waiting for items from server
                showProgress();
            } else {
                // nothing to show
                addEmptyItem();
            }
        } else {

            // have items, use sage upcoming background
            getView().setBackgroundResource(R.drawable.sage_card_upcoming_background);
        }
    }

    /**
     * Checks today, tomorrow, same week and same month in that order, so a date that matches
     * several gets the earliest. Anything else, or null, is UNKNOWN. UPCOMING is never returned
     * here; it is used only for the empty header.
     */
    private SectionType getSectionType(Date date) {
        SectionType type;

        if (date == null) {
            type = SectionType.UNKNOWN;
        } else if (DateUtil.isToday(date)) {
            type = SectionType.TODAY;
        } else if (DateUtil.isTomorrow(date)) {
            type = SectionType.TOMORROW;
        } else if (DateUtil.isSameWeek(date)) {
            type = SectionType.THIS_WEEK;
        } else if (DateUtil.isSameMonth(date)) {
            type = SectionType.THIS_MONTH;
        } else {
            type = SectionType.UNKNOWN;
        }

        return type;
    }

    private String getSectionHeader(SectionType sectionType) {
        return getString(SECTION_HEADERS.get(sectionType));
    }

    private void addHeaderItem(SectionType sectionType) {

        TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.item_sage_upcoming_header, null);
        String headerString = getSectionHeader(sectionType);
        view.setText(headerString);
        // Today's header has its own background; every other section shares the week background.
        view.setBackgroundResource(sectionType == SectionType.TODAY ? R.drawable.upcoming_today : R.drawable.upcoming_week);
        mUpcomingList.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Inflates a row with mItemLayoutId. Date and weekday are filled only when showDate is true,
     * so several events on one day show them on the first row only. The title heading, path and
     * detail link are set only when the inflated layout contains them.
     */
    private void addEventItem(UpcomingEventItem item, boolean showDate) {
        View view = new SageUpcomingItemView(getActivity(), mItemLayoutId);

        Date date = new Date(DateUtil.getTimeInGmt(item.getWhen().getTime()));
        if (showDate) {
            TextView dateText = (TextView) view.findViewById(R.id.event_date);
            dateText.setText(sdfDate.format(date));
                String dayString = sdfDay.format(date);
                TextView dayText = (TextView) view.findViewById(R.id.event_day);
                dayText.setText(dayString);
        }


        TextView titleHeadingText = (TextView) view.findViewById(R.id.event_title_heading);
        if (titleHeadingText != null) {
            titleHeadingText.setText(item.getTitleHeading());
        }
        TextView titleText = (TextView) view .findViewById(R.id.event_title);
        titleText.setText(item.getTitle());
        final TextView pathText = (TextView) view.findViewById(R.id.event_path);
        ImageView detailLink = (ImageView) view.findViewById(R.id.event_detail_link);
        if (pathText != null && detailLink != null) {
            final CourseMenuItem menuItem = item.getCourseMenuItem();
            // With a menu item the row becomes clickable and shows its parent path; without one
            // the link is INVISIBLE, which keeps its space in the layout.
            if (menuItem != null) {
                detailLink.setVisibility(View.VISIBLE);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle fragArgs = new Bundle();
                        fragArgs.putString("courseMenuItemId", String.valueOf(menuItem.getId()));
                        fragArgs.putFloat("com.tackmobile.sheets.KEY_SHEET_WIDTH", 1.0f);
                        // Instructor status is looked up with a blocking call at tap time, for the
                        // stored user and course.
                        boolean isInstructorForCourse = UserCourseInfo.UserCourseInfoContract.blockingGetUserInfoForCourse(getActivity(), String.valueOf(mMe.getId()), String.valueOf(mCourseId)).isUserIsInstructorForCourse();
                        fragArgs.putBoolean("isInstructorForCourse", isInstructorForCourse);

                        SheetDescriptor descriptor = new SheetDescriptor(CourseContentSheetFragment.class, fragArgs);
                        // The new sheet gets the menu item id as a string and a width fraction of
                        // 1.0.
                        mListener.addSheetFragment(descriptor);
                    }
                });

                pathText.setText(menuItem.getFullParentTitle());
            } else {
                detailLink.setVisibility(View.INVISIBLE);

            }
        }
        mUpcomingList.addView(view);

    }

    /**
     * Shows a centered empty message; the margins are in raw pixels.
     */
    private void addEmptyItem() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(150, 90, 150, 150);
        params.gravity = Gravity.CENTER;
        TextView view = new TextView(getActivity());
        view.setText(R.string.sage_upcoming_empty);
        view.setGravity(Gravity.CENTER);
        view.setTextAppearance(getActivity(), R.style.Sage_Upcoming_Empty);
        mUpcomingList.addView(view,  params);

    }


    /**
     * Row container that draws a vertical line over its full height at a fixed left offset, under
     * its inflated children.
     */
    private static class SageUpcomingItemView extends RelativeLayout {

        private Paint mPaint;
        private int mMarginLeft;

        public SageUpcomingItemView(Context context) {
            super(context);
            // ViewGroups skip onDraw by default, so clearing willNotDraw is what makes the line
            // appear.
            setWillNotDraw(false);
            init();
        }

        public SageUpcomingItemView(Context context, int resourceId) {
            super(context);
            init();
            setWillNotDraw(false);
            LayoutInflater inflater = LayoutInflater.from(context);
            // Attaches the inflated layout directly as this view's child.
            inflater.inflate(resourceId, this, true);
        }

        /**
         * The line colour, stroke width and left offset come from resources, which are available
         * once the super constructor has set the context.
         */
        private void init() {
            mPaint = new Paint();
            mPaint.setColor(getResources().getColor(R.color.light_grey));
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.sage_dot_connector_width));
            mMarginLeft = getResources().getDimensionPixelSize(R.dimen.sage_upcoming_dot_connector_margin_left);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int h = getHeight();
            canvas.drawLine(mMarginLeft, 0, mMarginLeft, h, mPaint);
        }
    }

    private enum SectionType {
        TODAY, TOMORROW, THIS_WEEK, THIS_MONTH, UPCOMING, UNKNOWN
    }
}
