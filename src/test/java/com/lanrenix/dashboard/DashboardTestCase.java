/*
 * Helpers for dashboard tests that drive screens after a real sign-in and read what they show.
 * Activities are built through Robolectric from intents that earlier steps produced. dashboard
 * signs in, courseHome taps a course in the course list, started and sheet drain an activity's
 * queued starts to find the one launched, and openSheet builds a SheetActivity from that intent.
 * The timing helpers advance the main looper's clock: frames also draws the window at each step,
 * and swipe sends a whole touch gesture. eventsInDays rewrites the test server's store, so it must
 * run before the screen that fetches the events is built.
 */
package com.lanrenix.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lanrenix.AppTestCase;
import com.lanrenix.R;
import com.lanrenix.coursehome.CourseHomeActivity;
import com.lanrenix.navigation.CourseNavigationFragment;
import com.lanrenix.util.sheets.SheetActivity;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.BooleanSupplier;

import server.Store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Dashboard screens after a real sign-in, and what the user sees on them. */
public abstract class DashboardTestCase extends AppTestCase {

    protected static DashboardActivity dashboard() {
        return Robolectric.buildActivity(DashboardActivity.class, signInToDashboard()).setup().get();
    }

    /** Signs in and taps the course (group 0 current, 1 past) in the dashboard's course list. */
    protected static CourseHomeActivity courseHome(int group, int child) {
        DashboardActivity dashboard = dashboard();
        ExpandableListView list = page(dashboard, CourseNavigationFragment.class).findViewById(R.id.listview);
        waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        list.expandGroup(group);
        // The click passes a null view, so only the flat position of the packed group and child
        // identifies the course.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        // The course home is built from the CourseHomeActivity intent the tap queued.
        return Robolectric.buildActivity(CourseHomeActivity.class, started(dashboard, CourseHomeActivity.class)).setup().get();
    }

    /** The student's upcoming events become "Task in N days", due at noon N days from today. */
    protected void eventsInDays(int... days) {
        // Every course's events are cleared first, so only the listed days exist; all new events
        // go to the first course.
        server.store().courses().forEach(c -> c.events.clear());
        for (int day : days) {
            Store.Event e = new Store.Event();
            // Ids are 3103 plus the day, so eventsInDays(0, 2) gives 3103 and 3105; repeating a
            // day repeats its id.
            e.id = 3103 + day;
            e.title = "Task in " + day + " days";
            e.titleHeading = "Introduction to Biology";
            e.when = noon(day);
            server.store().courses().get(0).events.add(e);
        }
    }

    protected static long noon(int days) {
        // Noon in the system zone keeps each due time well inside its day; for example noon(1) is
        // tomorrow at 12:00 local time.
        return LocalDate.now().plusDays(days).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Display frames (20 ms each) until the condition holds, then five more (drawer callbacks). */
    protected static void frames(Activity activity, BooleanSupplier condition) {
        // A 1×1 bitmap is enough for the decor view to run its draw pass each frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Stops after 100 frames (2 s of looper time) or once the condition has held for five
        // frames in a row; a false reading resets the run to 0.
        for (int i = 0, after = 0; i < 100 && after < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
            after = condition.getAsBoolean() ? after + 1 : 0;
        }
        // Fails if the 100-frame cap was hit before the condition held.
        assertTrue("not reached after 100 frames", condition.getAsBoolean());
    }

    protected static void swipe(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Up to ten moves on a straight line; from x 590 to x -10 each step moves 60 px. Equal
        // start and end points send no moves, just down and up.
        for (int i = 1; i <= 10 && (x1 != x2 || y1 != y2); i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        // The up event comes 20 ms after the last move, at 120 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
        // Half a second of looper time lets whatever the gesture set off settle before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    protected static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped, and the first match in the manager's list
            // wins.
            if (type.isInstance(f) && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    protected static boolean shows(View root, String text) {
        // A match is a shown TextView whose text contains the string; the search goes depth-first
        // and stops at the first hit.
        boolean found = root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount() && !found; i++) {
            found = shows(((ViewGroup) root).getChildAt(i), text);
        }
        return found;
    }

    protected static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    protected static Intent started(Activity from, Class<?> type) {
        Intent found = null;
        // Drains every queued start and keeps the last matching one, so later calls see none of
        // the drained intents, matching or not.
        for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
            found = type.getName().equals(i.getComponent().getClassName()) ? i : found;
        }
        assertNotNull("no " + type.getSimpleName() + " started", found);
        return found;
    }

    protected static Intent sheet(Activity from, Class<?> fragment) {
        Intent intent = started(from, SheetActivity.class);
        // Also asserts that the sheet names the expected fragment class.
        assertEquals(fragment.getName(), intent.getStringExtra(SheetActivity.KEY_CLASS));
        return intent;
    }

    protected static String arg(Intent sheet, String key) {
        // String.valueOf turns a missing key into "null", and a number into its decimal text.
        return String.valueOf(sheet.getBundleExtra(SheetActivity.KEY_ARGS).get(key));
    }

    protected static Activity openSheet(Intent intent, String text) {
        Activity sheet = Robolectric.buildActivity(SheetActivity.class, intent).setup().get();
        waitUntil(() -> shows(sheet, text));
        return sheet;
    }
}
