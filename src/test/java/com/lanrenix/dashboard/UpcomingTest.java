/*
 * Exercises the upcoming-events page under Robolectric, on the dashboard and in a course home,
 * checking the day headers, the week calendar that scrolls the list and where a row tap leads. The
 * upcoming helper selects the page, waits for rows and for fetches to settle, and keeps the page's
 * list in the list field. The top and tap helpers read that field, so each test calls upcoming
 * before using them.
 */
package com.lanrenix.dashboard;

import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrenix.AppTestCase;
import com.lanrenix.R;
import com.lanrenix.coursecontent.CourseContentActivity;
import com.lanrenix.coursehome.CourseHomeActivity;
import com.lanrenix.upcoming.UpcomingFragment;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UpcomingTest extends DashboardTestCase {

    private ListView list;

    /**
     * Waits in three steps: rows left by the sign-in sync, then every fetch settled, then rows
     * again, because the page's own reload refills the list after the first wait.
     */
    private View upcoming(FragmentActivity activity, int page) {
        activity.getActionBar().setSelectedNavigationItem(page);
        View upcoming = page(activity, UpcomingFragment.class);
        list = upcoming.findViewById(R.id.upcoming_list);
        frames(activity, () -> upcoming.isShown() && list.getChildCount() > 0);
        waitUntil(AppTestCase::fetchesSettled); // the page's own fetch has reloaded the list shown from the sign-in's sync
        frames(activity, () -> list.getChildCount() > 0);
        return upcoming;
    }

    /**
     * Formats noon of the day that many days from now as weekday, month name and day number, so
     * the result can be compared with the header text that top() returns.
     */
    private static String day(int days) {
        return DateFormat.format("EEEE, MMMM d", new Date(noon(days))).toString();
    }

    /**
     * Scans children in layout order and returns the first shown header whose row still reaches
     * below the list's top edge (bottom > 0), which is the day heading the visible list; null when
     * no header is shown.
     */
    private String top() {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView date = list.getChildAt(i).findViewById(R.id.header_date);
            if (date.isShown() && list.getChildAt(i).getBottom() > 0) {
                return date.getText().toString();
            }
        }
        return null;
    }

    /**
     * Searches every adapter item, not only the laid-out children, by building each row view.
     * setSelection then brings the match to child 0, and a swipe that starts and ends at the same
     * point 5 pixels inside that child acts as a tap; a missing title fails the test.
     */
    private void tap(String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString().equals(title)) {
                list.setSelection(i);
                waitUntil(() -> list.getChildCount() > 0);
                swipe(list, 100, list.getChildAt(0).getTop() + 5, 100, list.getChildAt(0).getTop() + 5);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void dashboardListsEventsByDayAndTheCalendarMovesTheList() {
        eventsInDays(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13);
        DashboardActivity dashboard = dashboard();
        View upcoming = upcoming(dashboard, 2);
        assertEquals(day(0), top());
        assertTrue(shows(list, "Today") && shows(list, "Task in 0 days") && shows(list, "Introduction to Biology"));

        // Rows link to course content only within a course: a tap here opens nothing.
        while (shadowOf(dashboard).getNextStartedActivity() != null) {
            continue;
        }
        // The loop above drained the activities started earlier, so a null next intent means this
        // tap started nothing.
        tap("Task in 0 days");
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        // The next week: the list moves to its Sunday; tapping its Saturday moves the list there.
        int sunday = Calendar.SATURDAY + Calendar.SUNDAY - Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // sunday is the day offset of next Sunday: SATURDAY (7) + SUNDAY (1) minus today's
        // DAY_OF_WEEK, so a Wednesday (4) gives 4 and a Sunday (1) gives 7.
        upcoming.findViewById(R.id.next).performClick();
        frames(dashboard, () -> day(sunday).equals(top()));
        GridView days = upcoming.findViewById(R.id.gridview);
        // Once the calendar shows next week, grid cell 6 is that week's Saturday, six days after
        // its Sunday.
        days.performItemClick(days.getChildAt(6), 6, 6);
        frames(dashboard, () -> day(sunday + 6).equals(top()));

        // Tapping the title should switch the grid to at least 28 day cells, four weeks or more.
        upcoming.findViewById(R.id.title).performClick();
        assertTrue(days.getAdapter().getCount() >= 28);
    }

    @Test
    public void courseUpcomingItemOpensItsCourseContent() {
        CourseHomeActivity home = courseHome(0, 0);
        // In the course home the upcoming page is navigation item 4, where the dashboard used item
        // 2.
        upcoming(home, 4);
        waitUntil(() -> list.getAdapter().isEnabled(1)); // rows are linked to the course's menu items
        tap("Unit 1 Quiz closes");
        // The started course-content intent must carry menu item 3105, passed as a string extra.
        assertEquals("3105", arg(started(home, CourseContentActivity.class), "courseMenuItemId"));
    }
}
