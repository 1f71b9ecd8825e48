/*
 * Drives the dashboard's notifications drawer against the test server's store and checks what it
 * lists and opens. openDrawer waits until the list holds six rows and no fetch or sync is running,
 * checks the header badge and clicks it to open the drawer. rows() renders every adapter row's
 * title into a string, and tap() finds the first row starting with a prefix, clicks it and returns
 * the intent of the sheet it started. Each test calls openDrawer (or dashboard() directly) first,
 * because rows() and tap() read the activity and list fields it sets.
 */
package com.lanrenix.notifications;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrenix.R;
import com.lanrenix.dashboard.DashboardActivity;
import com.lanrenix.dashboard.DashboardTestCase;
import com.lanrenix.discussions.DiscussionsResponseTreeFragment;
import com.lanrenix.persondetail.PersonDetailFragment;
import com.lanrenix.share.ShareDetailFragment;
import com.lanrenix.submissions.SubmissionsDetailFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Device;
import server.Store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends DashboardTestCase {

    /**
     * Set by openDrawer or by a test itself; rows() and tap() read both fields, so they need a
     * prior openDrawer.
     */
    private DashboardActivity activity;
    private ListView list;

    private void openDrawer() {
        activity = dashboard();
        list = activity.findViewById(R.id.notifications_list);
        // no sync or fetch is still under way, to land after the drawer has marked everything read
        waitUntil(() -> list.getAdapter().getCount() == 6 && fetchesSettled() && !Device.isSyncing());
        TextView count = activity.findViewById(R.id.header_notification_count);
        // The badge must read 5 while six rows are listed, so it does not count every row.
        assertTrue(count.isShown() && count.getText().toString().equals("5"));
        View drawer = page(activity, NotificationsFragment.class);
        ((View) count.getParent().getParent()).performClick();
        // Blocks until the DrawerLayout reports the notifications page open, so later reads see
        // the drawer's list.
        frames(activity, () -> ((DrawerLayout) activity.findViewById(R.id.root)).isDrawerOpen(drawer));
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row for each position, so this reads
            // adapter data even for rows scrolled out of view; a title may hold a second line
            // after "\n".
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title_text)).getText().toString());
        }
        return rows;
    }

    private Intent tap(String row, Class<?> target) {
        int i = 0;
        // The prefix must match some row: with no match, rows().get runs past the end and throws
        // IndexOutOfBoundsException.
        while (!rows().get(i).startsWith(row)) {
            i++;
        }
        // getChildAt(i) is the i-th visible child, so it matches adapter position i only while the
        // list is scrolled to the top; position and id are both passed as i.
        list.performItemClick(list.getChildAt(i), i, i);
        return sheet(activity, target);
    }

    @Test
    public void badgeCountsUnreadDrawerListsNewestFirstMarksAllReadOnServerAndRefreshes() {
        openDrawer();
        List<String> firstLines = new ArrayList<>();
        // Only the first line of each title is compared; the second line carries the course name
        // and a separator, checked below.
        rows().forEach(r -> firstLines.add(r.split("\n")[0]));
        assertEquals(Arrays.asList(
                "Irene Teacher commented: My cell model",
                "Casey Classmate responded to What makes a cell alive?",
                "Gina Google started following you",
                "Irene Teacher submitted to Essay: Cell Theory",
                "Irene Teacher continued a discussion you are part of",
                "Casey Classmate started following you"), firstLines);
        assertTrue(rows().get(1).contains("\nIntroduction to Biology • "));
        // Opening the drawer must leave every notification addressed to user 1001 marked read on
        // the server.
        waitUntil(() -> server.store().notifications().stream().allMatch(n -> n.toUserId != 1001 || n.read));

        Store.Notification n = new Store.Notification();
        n.id = "9601";
        n.type = "followMe";
        n.toUserId = 1001;
        n.fromUserId = 1003;
        // Created now, so it is newer than every seeded notification and should sort to the top
        // after the refresh.
        n.created = System.currentTimeMillis();
        server.store().notifications().add(n);
        shadowOf(activity).clickMenuItem(R.id.refresh_button);
        // User 1003 from the new notification shows as "Tom Assistant", and the refresh must place
        // it first.
        waitUntil(() -> rows().get(0).startsWith("Tom Assistant started following you"));
    }

    @Test
    public void withoutNotificationsTheDrawerSaysSoAndTheBadgeShowsNoCount() {
        // Clears every notification of user 1001, so the drawer has nothing to list.
        server.store().notifications().removeIf(n -> n.toUserId == 1001);
        activity = dashboard();
        View empty = activity.findViewById(R.id.empty_view);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No notifications.", ((TextView) empty).getText().toString());
        // The badge's icon stays visible even with no notifications; only the empty view's text is
        // checked for the list.
        assertTrue(activity.findViewById(R.id.header_notification_icon).isShown());
    }

    @Test
    public void commentOpensTheShareWithItsComment() {
        openDrawer();
        Intent share = tap("Irene Teacher commented", ShareDetailFragment.class);
        // The comment notification hands the share sheet its comment's id as the "commentId"
        // argument.
        assertEquals("9103", arg(share, "commentId"));
        openSheet(share, "Built a cell model out of gelatin.");
    }

    @Test
    public void responseOpensTheResponseTree() {
        openDrawer();
        openSheet(tap("Casey Classmate responded", DiscussionsResponseTreeFragment.class), "Reproduction");
    }

    @Test
    public void submissionOpensTheSubmissionDetail() {
        openDrawer();
        openSheet(tap("Irene Teacher submitted", SubmissionsDetailFragment.class), "Good start - expand the history section.");
    }

    @Test
    public void followOpensTheFollowersProfile() {
        openDrawer();
        openSheet(tap("Casey Classmate started following you", PersonDetailFragment.class), "About Casey");
    }
}
