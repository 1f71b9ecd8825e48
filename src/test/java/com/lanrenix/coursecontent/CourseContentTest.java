/*
 * Tests the course content screen reached from the course tools list. They cover moving through
 * its paged menu levels, tool items opening sheet screens, an HTML item loading in a web view
 * under the session, page downloads handed to a viewer, and discussion-intro links going to the
 * in-app browser. Each test goes through open, which starts the content activity from the intent
 * the Content tool produced. It then waits for fetches to settle and taps the named rows in order.
 * menu() reads whichever pager page is current, so each tap acts on the level the previous tap
 * opened.
 */
package com.lanrenix.coursecontent;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanrenix.AppTestCase;
import com.lanrenix.R;
import com.lanrenix.browse.BrowserActivity;
import com.lanrenix.coursehome.CourseTestCase;
import com.lanrenix.util.sheets.SheetActivity;

import org.junit.Test;

import java.io.InputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CourseContentTest extends CourseTestCase {

    /**
     * Two slots: the session segment and the page number; the tests expect 0 for an item's first
     * page and build a download link with "none" as the session.
     */
    private static final String PAGE = "https://transfer.app.lms.example/(NEXT(%s))/courses/2001/content/3103/%d.html";

    private CourseContentActivity content;

    /** The menu level the user sees. */
    private ListView menu() {
        waitUntil(() -> true);
        ViewPager pager = (ViewPager) content.getSupportFragmentManager().findFragmentById(R.id.frag_course_content_navigation).getView();
        // The adapter returns the fragment for the current page, and that fragment's
        // android.R.id.list child is the menu level on screen.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView().findViewById(android.R.id.list);
    }

    /** Course tools ▸ Content, then the menu items named. */
    private void open(String... items) {
        content = start(CourseContentActivity.class, openTool(BIOLOGY, "Content"));
        // Dropping the intents queued during start-up means later nextStarted calls see only the
        // starts caused by taps.
        shadowOf(content).clearNextStartedActivities();
        waitUntil(AppTestCase::fetchesSettled); // the menu shown from the sign-in's sync has reloaded from the screen's own fetch
        // The trailing "|" matches a whole row, because shownText ends every text with it: "Unit
        // 1|" cannot match inside "Unit 1: Cells|".
        for (String item : items) tapRow(menu(), item + "|");
    }

    /** Opens the first reading; returns its web view once asked to load the page. */
    private WebView reading() {
        open("Unit 1: Cells", "Reading: Inside the Cell");
        WebView web = content.findViewById(R.id.webview);
        // The last loaded URL is null until a load is requested; String.valueOf turns that into
        // "null" so the check can be polled without a null test.
        waitUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("https:"));
        return web;
    }

    @Test
    public void menuLevelsOpenToolItemsOpenTheirScreensAndBackPopsLevels() {
        // Doc Sharing sits on the top level and starts a sheet at once, so the menu stays on the
        // top level for the next tap.
        open("Doc Sharing");
        assertEquals("com.lanrenix.docsharing.DocSharingFragment",
                nextStarted(content, SheetActivity.class).getStringExtra(SheetActivity.KEY_CLASS));
        tapRow(menu(), "Unit 1: Cells|");
        assertEquals("Reading: Inside the Cell|Unit 1 Discussion|Unit 1 Quiz|", rows(menu()));
        assertEquals("Unit 1: Cells", content.getActionBar().getTitle());
        tapRow(menu(), "Unit 1 Discussion|");
        assertEquals("com.lanrenix.discussions.DiscussionsListFragment",
                nextStarted(content, SheetActivity.class).getStringExtra(SheetActivity.KEY_CLASS));

        // The first back pops the unit level to the top level; only a second back at the top
        // finishes the activity.
        content.onBackPressed();
        assertEquals("Course Introduction|Unit 1: Cells|Unit 2: Genetics|Doc Sharing|Dropbox|Gradebook|", rows(menu()));
        assertFalse(content.isFinishing());
        content.onBackPressed();
        assertTrue(content.isFinishing());
    }

    @Test
    public void htmlItemLoadsItsFirstPageInTheNextSession() {
        String url = shadowOf(reading()).getLastLoadedUrl();
        // The regex takes whatever session the app put between "(NEXT(" and "))", so the whole URL
        // can be compared with PAGE filled with that session and page 0.
        assertEquals(String.format(PAGE, url.replaceAll(".*\\(NEXT\\(([^)]*)\\)\\).*", "$1"), 0), url);
        // The session cookie must be set for the page URL, which is what the download test depends
        // on.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("ECLGSessionID="));
        assertEquals("Reading: Inside the Cell|", shownText(content.findViewById(R.id.content_title_text)));
    }

    @Test
    public void downloadInThePageOpensTheFileFetchedWithTheSessionCookie() throws Exception {
        WebView web = reading();
        // a link naming no session: only the web view's session cookie lets the server answer
        shadowOf(web).getDownloadListener().onDownloadStart(String.format(PAGE, "none", 1), "", "", "text/html", 0);
        // The file is fetched asynchronously, so the test waits until an activity start is queued.
        waitUntil(() -> shadowOf(content).peekNextStartedActivity() != null);
        Intent view = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " text/html", view.getAction() + " " + view.getType());
        // The viewer's data URI is read back through the content resolver to prove the fetched
        // bytes were stored and exposed.
        try (InputStream in = content.getContentResolver().openInputStream(view.getData())) {
            assertTrue(new String(in.readAllBytes()).contains("The nucleus, mitochondria and ribosomes"));
        }
    }

    @Test
    public void linkInADiscussionIntroOpensTheInAppBrowser() {
        open("Unit 1: Cells", "Unit 1 Discussion");
        // The discussion is started from the intent the tapped row queued, as the system would
        // start it.
        SheetActivity discussion = start(SheetActivity.class, nextStarted(content, SheetActivity.class));
        WebView intro = discussion.findViewById(R.id.webview);
        waitUntil(() -> shadowOf(intro).getLastLoadDataWithBaseURL() != null);
        // A true result means the client took the link instead of letting the intro web view
        // navigate.
        assertTrue(shadowOf(intro).getWebViewClient().shouldOverrideUrlLoading(intro, "https://www.example.org/cells"));

        // The browser is built from the intent the discussion screen started and must load the
        // exact tapped URL.
        BrowserActivity browser = start(BrowserActivity.class, nextStarted(discussion, BrowserActivity.class));
        assertEquals("https://www.example.org/cells", shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
