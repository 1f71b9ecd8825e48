/*
 * Tests the course home screen opened the way the dashboard's course list opens it. They cover the
 * introduction HTML with its instructor and assistant rows, the phone tools page and the screen
 * each tool starts, the shorter tool list for a teacher account, and the tablet header's cover
 * chooser, whose choice must survive into a new activity. Every test goes through
 * courseHomeIntent, which signs in through the form first, so the account decides what the server
 * returns. tools() waits for the navigation list to fill before reading its rows.
 */
package com.lanrenix.coursehome;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.*;

import com.lanrenix.R;
import com.lanrenix.util.CourseImageUtil;
import com.lanrenix.util.sheets.SheetActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CourseHomeTest extends CourseTestCase {

    private static String tools(CourseHomeActivity home) {
        AbsListView tools = home.findViewById(R.id.coursehome_navigation_list);
        // Tools arrive after setup, so the list is polled until it has at least one row before its
        // text is read.
        waitUntil(() -> tools.getCount() > 0);
        return rows(tools);
    }

    @Test
    public void introductionShowsCourseHtmlAndInstructors() {
        CourseHomeActivity home = start(CourseHomeActivity.class, courseHomeIntent(BIOLOGY));
        WebView intro = home.findViewById(R.id.intro_content);
        // The intro HTML and the assistant row load separately, so the wait covers both before any
        // assertion.
        waitUntil(() -> shadowOf(intro).getLastLoadDataWithBaseURL() != null && shownText(home.findViewById(R.id.ta_container)).length() > 0);
        assertTrue(shadowOf(intro).getLastLoadDataWithBaseURL().data.contains("This course covers cells, genetics and evolution."));
        assertEquals("Irene Teacher|", shownText(home.findViewById(R.id.instructor_container)));
        assertEquals("Tom Assistant|", shownText(home.findViewById(R.id.ta_container)));
    }

    @Test
    public void phoneToolsPageListsTheStudentsToolsAndEachOpensItsScreen() {
        CourseHomeActivity home = start(CourseHomeActivity.class, courseHomeIntent(BIOLOGY));
        ViewPager pager = home.findViewById(R.id.content_pager);
        // Five spinner entries, with the pager opening on page 1 rather than 0.
        assertEquals(5, home.getActionBar().getNavigationItemCount());
        assertEquals(1, pager.getCurrentItem());
        // Picking spinner entry 2 must move the pager to the same index.
        home.onNavigationItemSelected(2, 2); // the user picks "Course Tools" in the spinner
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Content|Submissions|Gradebook|Doc Sharing|People|", tools(home));
        AbsListView list = home.findViewById(R.id.coursehome_navigation_list);
        String opened = "";
        // Clearing start-up intents makes each getNextStartedActivity in the loop return the start
        // the last click caused.
        shadowOf(home).clearNextStartedActivities();
        for (int i = 0; i < list.getCount(); i++) {
            // Using getChildAt(i) as row i assumes all five tool rows are laid out from position
            // 0.
            list.performItemClick(list.getChildAt(i), i, i);
            Intent started = shadowOf(home).getNextStartedActivity();
            // The regex strips the package and an optional "sheets." segment, so
            // com.lanrenix.coursecontent.CourseContentActivity becomes CourseContentActivity; a
            // missing KEY_CLASS prints as "null".
            opened += (started.getComponent().getClassName() + ":" + started.getStringExtra(SheetActivity.KEY_CLASS) + " ")
                    .replaceAll("com\\.lanrenix\\.\\w+\\.(sheets\\.)?", "");
        }
        // Content alone gets its own activity; every other tool opens SheetActivity naming its
        // fragment in KEY_CLASS.
        assertEquals("CourseContentActivity:CourseContentSheetFragment SheetActivity:SubmissionsFragment SheetActivity:"
                + "GradebookFragment SheetActivity:DocSharingFragment SheetActivity:PeopleFragment ", opened);
    }

    @Test
    public void instructorHasNoSubmissionsOrGradebook() {
        CourseHomeActivity home = start(CourseHomeActivity.class, courseHomeIntent(BIOLOGY, "teacher@school.example", "teacher123"));
        // The teacher account gets three tools instead of the student's five.
        assertEquals("Content|Doc Sharing|People|", tools(home));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletHeaderKeepsThePickedCoverAndShowsTheIntroduction() {
        // The intent is kept so the second activity later opens the same course for the same user.
        Intent intent = courseHomeIntent(BIOLOGY);
        CourseHomeActivity home = start(CourseHomeActivity.class, intent);
        ImageView header = home.findViewById(R.id.header_image_view);
        CourseHomeCoverImageChooser chooser = home.findViewById(R.id.image_chooser);
        waitUntil(() -> true);
        header.performClick();
        // Advancing the main looper one second lets the chooser's slide-in finish before the grid
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the chooser slides in
        GridView grid = chooser.findViewById(R.id.gridview);
        assertTrue(grid.isShown());
        // Picks cover 2; the next lines check that cell 2 is activated and cell 0 is not.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("the picked cover is marked", grid.getChildAt(2).isActivated());
        assertFalse(grid.getChildAt(0).isActivated());
        chooser.findViewById(R.id.button_done).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(chooser.isShown());
        // getCreatedFromResId shows the header drawable was made from resource sImages[2].
        assertEquals(CourseImageUtil.sImages[2], shadowOf(header.getDrawable()).getCreatedFromResId());

        // A new activity built from the same intent must read the saved choice back, not fall back
        // to another cover.
        CourseHomeActivity later = start(CourseHomeActivity.class, intent);
        header = later.findViewById(R.id.header_image_view);
        assertEquals(CourseImageUtil.sImages[2], shadowOf(header.getDrawable()).getCreatedFromResId());
        waitUntil(() -> later.findViewById(R.id.course_intro_button).isShown());
        later.findViewById(R.id.course_intro_button).performClick();
        waitUntil(() -> {
            // The dialog is found by its fragment tag and matched by its full visible text in
            // screen order.
            Fragment intro = later.getSupportFragmentManager().findFragmentByTag(
                    "com.pearson.ecollege.openclass.coursehome.CourseHomeActivity.INTRO_DIALOG");
            return intro != null && shownText(intro.getView()).equals("Close|Introduction to Biology|BIO-101|"
                    + "Welcome to the course, Sam!|Instructor|Irene Teacher|Teaching Assistant|Tom Assistant|");
        });
    }
}
