/*
 * Tests the student's dashboard after a real sign-in. They cover the navigation spinner and pager
 * kept in step, the course drawer's current and past groups and its header buttons, and, on a
 * tablet, the user header, unread badge, home container and sliding share stream. The drawer tests
 * share signInAndOpenCourseDrawer, which sets the activity, drawer layout, drawer view and course
 * list fields. openCourseDrawer and later steps reuse those fields, so that setup must run first.
 * Drawer opening and closing are waited on with frames, which draws the window at each step.
 */
package com.lanrenix.dashboard;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ExpandableListView;

import com.lanrenix.R;
import com.lanrenix.coursehome.CourseHomeActivity;
import com.lanrenix.navigation.CourseNavigationFragment;
import com.lanrenix.notifications.NotificationsFragment;
import com.lanrenix.persondetail.PersonDetailFragment;
import com.lanrenix.sage.SageFragment;
import com.lanrenix.upcoming.UpcomingFragment;
import com.lanrenix.util.homecontainer.HomeContainer;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends DashboardTestCase {

    private DashboardActivity activity;
    private DrawerLayout drawers;
    private View drawer;
    private ExpandableListView courses;

    private void openCourseDrawer() {
        // Clicking the home menu item is what opens the course drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        frames(activity, () -> drawers.isDrawerOpen(drawer));
    }

    private void signInAndOpenCourseDrawer() {
        activity = dashboard();
        drawers = activity.findViewById(R.id.root);
        drawer = page(activity, CourseNavigationFragment.class);
        courses = drawer.findViewById(R.id.listview);
        // Both groups, current and past, must be loaded before the drawer is opened and read.
        waitUntil(() -> courses.getExpandableListAdapter().getGroupCount() == 2);
        openCourseDrawer();
    }

    @Test
    public void spinnerAndPagerShowSageStreamAndUpcoming() {
        activity = dashboard();
        ViewPager pager = activity.findViewById(R.id.content_pager);
        assertEquals(3, activity.getActionBar().getNavigationItemCount());
        // Three spinner entries; the first page shows the Sage fragment and a "Home" text.
        assertTrue(page(activity, SageFragment.class).isShown() && shows(activity, "Home"));

        // Choosing spinner entry 2 must bring the upcoming page on screen and move the pager to
        // index 2.
        activity.getActionBar().setSelectedNavigationItem(2);
        frames(activity, () -> page(activity, UpcomingFragment.class).isShown());
        assertEquals(2, pager.getCurrentItem());

        // The reverse direction: moving the pager to 1 must update the spinner's selection to 1.
        pager.setCurrentItem(1);
        assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
        waitUntil(() -> shows(activity, "Share Stream"));
    }

    @Test
    public void courseDrawerListsCurrentAndPastCoursesAndOpensOne() {
        signInAndOpenCourseDrawer();
        waitUntil(() -> shows(drawer, "World History"));
        assertTrue(shows(drawer, "Current Courses") && shows(drawer, "Introduction to Biology"));
        // The past group starts collapsed, so its courses are not shown.
        assertFalse(shows(drawer, "College Composition"));
        courses.expandGroup(1);
        // Expanding the past group must hide the current group's courses, so group 0 is expanded
        // again before a course is picked from it.
        waitUntil(() -> shows(drawer, "Past Courses") && shows(drawer, "College Composition") && !shows(drawer, "World History"));
        courses.expandGroup(0);

        // Child 1 of group 0 is converted to a flat list position so the matching laid-out row can
        // be clicked.
        int row = courses.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
        courses.performItemClick(courses.getChildAt(row), row, 0);
        frames(activity, () -> !drawers.isDrawerVisible(drawer));
        // That row is course 2002; -1 would mean the extra was missing.
        assertEquals(2002, started(activity, CourseHomeActivity.class).getLongExtra("courseCampusId", -1));
    }

    @Test
    public void courseDrawerHeaderClosesOnDashboardAndOpensMyProfile() {
        signInAndOpenCourseDrawer();
        // The dashboard button only closes the drawer; nothing else is checked.
        drawer.findViewById(R.id.dashboard).performClick();
        frames(activity, () -> !drawers.isDrawerVisible(drawer));

        openCourseDrawer();
        drawer.findViewById(R.id.profile).performClick();
        frames(activity, () -> !drawers.isDrawerVisible(drawer));
        // The profile button opens the person detail sheet for the signed-in student's persona id.
        assertEquals("berlin_sstudent", arg(sheet(activity, PersonDetailFragment.class), "personaId"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsUserHeaderWithBadgeHomeContainerAndSlidingStream() {
        activity = dashboard();
        View header = page(activity, DashboardUserHeaderFragment.class);
        waitUntil(() -> shows(header, "Lakeside Community College"));
        // On a tablet the action bar is hidden and the header carries the user's name.
        assertTrue(shows(header, "Sam Student") && !activity.getActionBar().isShowing());
        header.findViewById(R.id.avatar).performClick();
        assertEquals("berlin_sstudent", arg(sheet(activity, PersonDetailFragment.class), "personaId"));
        // The unread badge opens the notifications sheet, which marks them all read at once.
        waitUntil(() -> shows(header.findViewById(R.id.header_notification_count), "5"));
        header.findViewById(R.id.header_notification_holder).performClick();
        openSheet(sheet(activity, NotificationsFragment.class), "Gina Google started following you");
        // The server store is polled until every notification addressed to user 1001 is read;
        // other users' notifications are ignored.
        waitUntil(() -> server.store().notifications().stream().allMatch(n -> n.toUserId != 1001 || n.read));

        HomeContainer home = activity.findViewById(R.id.home_container);
        waitUntil(() -> shows(page(activity, CourseNavigationFragment.class), "Introduction to Biology"));
        View calendar = activity.findViewById(R.id.calendar_container);
        // The calendar starts hidden, and the calendar button shows it without sliding the home
        // container left.
        assertTrue(page(activity, SageFragment.class).isShown() && !calendar.isShown());
        page(activity, SageFragment.class).findViewById(R.id.calendar_button).performClick();
        assertTrue(calendar.isShown() && !home.isSlideLeft());

        View stream = activity.findViewById(R.id.share_stream_container);
        // Drags from 10 px inside the right edge to 600 px further left at a fixed height.
        swipe(stream, stream.getWidth() - 10, 200, stream.getWidth() - 610, 200);
        // The home container goes invisible once the stream slides over it, and the stream's up
        // control brings it back.
        frames(activity, () -> home.getVisibility() == View.INVISIBLE);
        stream.findViewById(R.id.up_container).performClick();
        frames(activity, () -> home.getVisibility() == View.VISIBLE);
    }
}
