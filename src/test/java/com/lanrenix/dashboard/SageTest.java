/*
 * Tests the Sage cards on the dashboard and on a course home. They cover the welcome card and its
 * lasting dismissal, the upcoming card's grouping of events by today, tomorrow, week and month, an
 * upcoming item opening course content, and the announcement list, its detail and pull-to-refresh.
 * Tests that need particular events call eventsInDays before the dashboard is built, because the
 * store is read when the screen fetches. announcements() opens the first current course, checks
 * its announcement card and returns the announcements sheet that the announcement tests start
 * from.
 */
package com.lanrenix.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dratetia.api.data.Announcement.AnnouncementContract;
import com.lanrenix.R;
import com.lanrenix.announcements.AnnouncementsDetailFragment;
import com.lanrenix.announcements.AnnouncementsFragment;
import com.lanrenix.coursecontent.CourseContentActivity;
import com.lanrenix.coursehome.CourseHomeActivity;
import com.lanrenix.persondetail.PersonDetailFragment;
import com.lanrenix.sage.SageAnnouncementFragment;
import com.lanrenix.sage.SageFragment;
import com.lanrenix.sage.SageUpcomingFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

import server.Store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SageTest extends DashboardTestCase {

    private static View upcomingCard(DashboardActivity dashboard) {
        View card = page(dashboard, SageUpcomingFragment.class);
        // Waits for either an event row or the empty message, so the card has finished loading
        // whichever way it turns out.
        waitUntil(() -> shows(card, "Task in") || shows(card, "Nothing is coming up."));
        return card;
    }

    private Activity announcements() {
        // Group 0, child 0 is the first current course.
        CourseHomeActivity home = courseHome(0, 0);
        View sage = page(home, SageFragment.class);
        waitUntil(() -> shows(sage, "Unit 1 Quiz this week"));
        // The course page shows the course announcement card and not the dashboard's welcome card.
        assertTrue(shows(sage, "The Unit 1 Quiz closes in four days.") && !shows(sage, "Welcome to OpenClass"));
        sage.findViewById(R.id.announcements_link).performClick();
        return openSheet(sheet(home, AnnouncementsFragment.class), "Welcome to BIO-101");
    }

    @Test
    public void welcomeCardOffersAProfileImageAndStaysDismissed() {
        eventsInDays(0);
        DashboardActivity dashboard = dashboard();
        View sage = page(dashboard, SageFragment.class);
        assertTrue(shows(sage, "Welcome to OpenClass, Sam!"));
        sage.findViewById(R.id.unboxing_update_profile_image_container).performClick();
        Intent profile = sheet(dashboard, PersonDetailFragment.class);
        assertEquals("berlin_sstudent", arg(profile, "personaId"));
        // The action argument must be the ChangeProfileImage id as decimal text.
        assertEquals("" + PersonDetailFragment.Action.ChangeProfileImage.getId(), arg(profile, "com.lanrenix.personDetail.action"));

        sage.findViewById(R.id.close_button).performClick();
        assertFalse(shows(dashboard, "Welcome to OpenClass"));
        // A fresh activity from the same intent shows whether the dismissal outlives the first
        // activity.
        DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class, dashboard.getIntent()).setup().get();
        // Waiting for the upcoming card ensures the page has loaded before the welcome card's
        // absence means anything.
        upcomingCard(again);
        assertFalse(shows(again, "Welcome to OpenClass"));
    }

    @Test
    public void upcomingCardShowsTodayAndTomorrowOnly() {
        // Events today, tomorrow and in three days; only the first two may appear.
        eventsInDays(0, 1, 3);
        View card = upcomingCard(dashboard());
        assertTrue(shows(card, "Today") && shows(card, "Task in 0 days"));
        assertTrue(shows(card, "Tomorrow") && shows(card, "Task in 1 days"));
        assertFalse(shows(card, "Task in 3 days"));
    }

    @Test
    public void upcomingCardShowsALaterItemUnderThisWeekOrThisMonth() {
        eventsInDays(2);
        Calendar now = Calendar.getInstance(), due = Calendar.getInstance();
        due.setTimeInMillis(noon(2));
        // The expected heading depends on today's date: the same week of year gives "This Week",
        // otherwise the same month gives "This Month", otherwise the card is expected to be empty.
        // Near a week boundary, for example, the event two days out falls into the next week.
        assertTrue(shows(upcomingCard(dashboard()), due.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR)
                ? "This Week" : due.get(Calendar.MONTH) == now.get(Calendar.MONTH) ? "This Month" : "Nothing is coming up."));
    }

    @Test
    public void courseSageUpcomingItemOpensItsCourseContent() {
        CourseHomeActivity home = courseHome(0, 0);
        View card = page(home, SageUpcomingFragment.class);
        waitUntil(() -> shows(card, "Read: Inside the Cell") && card.findViewById(R.id.event_detail_link).isShown());
        View row = card.findViewById(R.id.event_detail_link);
        // The link view itself may have no click listener, so this climbs to the nearest ancestor
        // that has one; that row must carry the item's title.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        assertTrue(shows(row, "Read: Inside the Cell"));
        row.performClick();
        // The content activity gets the item's menu id, 3103, among its arguments.
        assertEquals("3103", arg(started(home, CourseContentActivity.class), "courseMenuItemId"));
    }

    @Test
    public void announcementListOpensTheDetail() {
        Activity list = announcements();
        assertTrue(shows(list, "Unit 1 Quiz this week"));
        ListView rows = list.findViewById(android.R.id.list);
        // Row 1 is tapped, and the detail that opens must be the welcome announcement.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        Activity detail = openSheet(sheet(list, AnnouncementsDetailFragment.class), "Irene Teacher");
        assertEquals("Welcome to BIO-101", detail.getActionBar().getTitle().toString());
        WebView text = detail.findViewById(R.id.announcements_detail_webview);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Start with the Course Introduction"));
    }

    @Test
    public void pullingTheAnnouncementListFetchesTheCourseAgain() {
        Activity list = announcements();
        Store.Announcement added = new Store.Announcement();
        // The id comes from the store so it cannot clash with existing announcements.
        added.id = server.store().nextId();
        added.subject = "Lab moved to room 12";
        added.text = "<p>See you there.</p>";
        // The announcement is visible from one minute ago until one day from now.
        added.start = System.currentTimeMillis() - 60000;
        added.end = System.currentTimeMillis() + 86400000;
        added.markedAsRead = true;
        server.store().courses().get(0).announcements.add(added);

        View pull = list.findViewById(R.id.ptr_layout);
        // A drag from near the top to near the bottom of the pull layout starts the refresh.
        swipe(pull, 100, 20, 100, pull.getHeight() - 20);
        waitUntil(() -> shows(list, "Lab moved to room 12"));
        // the server's read flag is stored with it
        try (Cursor stored = list.getContentResolver().query(AnnouncementContract.CONTENT_URI, AnnouncementContract.ALL_COLUMNS,
                "announcementId=?", new String[] {String.valueOf(added.id)}, null)) {
            // moveToFirst is false when the row was not stored; otherwise the stored read flag
            // must be true, as the server sent it.
            assertTrue(stored.moveToFirst() && AnnouncementContract.fromCursor(stored).getMarkedAsRead());
        }
    }

    @Test
    public void pastCourseHasNoAnnouncementCardAndNothingComingUp() {
        CourseHomeActivity home = courseHome(1, 0);
        View sage = page(home, SageFragment.class);
        waitUntil(() -> shows(sage, "Nothing is coming up.") && shows(sage, "Upcoming"));
        // For a past course the announcement card is GONE, not shown empty.
        assertEquals(View.GONE, page(home, SageAnnouncementFragment.class).getVisibility());
    }
}
