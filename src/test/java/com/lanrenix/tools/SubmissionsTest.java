/*
 * Checks the Biology Submissions tool as the signed-in student: the list of enabled baskets, a
 * basket's message thread and its attachments, posting a message with a file, and a post the
 * server refuses. openEssay or the test itself sets the thread field, which post and attachment
 * read. Store changes are made under the store's lock while the app runs.
 */
package com.lanrenix.tools;

import android.content.*;
import android.database.Cursor;
import android.view.View;

import com.dratetia.api.data.DropboxMessage;
import com.lanrenix.coursehome.CourseTestCase;
import com.lanrenix.submissions.SubmissionsPostFragment;
import com.lanrenix.util.sheets.SheetActivity;
import com.lanrenix.view.AttachmentView;

import org.junit.Test;

import java.util.ArrayList;

import server.Store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SubmissionsTest extends CourseTestCase {

    private SheetActivity thread;

    /** Submissions ▸ Essay: Cell Theory. */
    private void openEssay() {
        thread = openRow("Submissions", "Essay: Cell Theory");
        waitUntil(() -> rows(list(thread)).contains("Here is my first draft."));
    }

    /** Taps "Add a message…", writes the message with a file and posts it. */
    private void post(String message, String fileName, String content) throws Exception {
        // Position 0 is the "Add a message…" row; getChildAt(0) is the on-screen row, so the list
        // must be scrolled to the top.
        list(thread).performItemClick(list(thread).getChildAt(0), 0, 0);
        SubmissionsPostFragment post = form(thread, SubmissionsPostFragment.class);
        fill(thread, post, message, fileName, content);
        post.mPostButton.performClick();
    }

    @Test
    public void enabledBasketsAreListedAndOneShowsItsThreadAndOpensAnAttachment() throws Exception {
        synchronized (server.store()) {
            // Index 1 is Lab Report 1, so only Essay: Cell Theory should be listed.
            server.store().course(BIOLOGY).baskets.get(1).enabled = false; // Lab Report 1 is closed
        }
        SheetActivity baskets = start(SheetActivity.class, openTool(BIOLOGY, "Submissions"));
        // Each basket row shows its status before its title.
        waitUntil(() -> rows(list(baskets)).equals("Not Submitted|Essay: Cell Theory|"));
        tapRow(list(baskets), "Essay: Cell Theory");
        thread = start(SheetActivity.class, nextStarted(baskets, SheetActivity.class));
        waitUntil(() -> rows(list(thread)).endsWith("|Here is my first draft.|essay-draft.txt|"));
        String shown = rows(list(thread));
        // The teacher's reply comes first after the add row, and the student's draft with its file
        // ends the thread.
        assertTrue(shown, shown.startsWith("Add a message…|Irene Teacher|"));
        assertTrue(shown, shown.indexOf("|Good start - expand the history section.|Sam Student|") > 0);

        shadowOf(thread).clearNextStartedActivities();
        attachment("essay-draft.txt").performClick();
        assertEquals("android.intent.action.CHOOSER android.intent.action.VIEW Cell theory has three parts...", openedFile(thread));
    }

    @Test
    public void attachmentTheServerNoLongerHasIsNeitherSavedNorOffered() {
        openEssay();
        synchronized (server.store()) {
            // Only the server's copy loses its attachments; the thread already loaded still shows
            // the file to tap.
            server.store().course(BIOLOGY).baskets.get(0).messages.forEach(m -> m.attachments.clear());
        }
        attachment("essay-draft.txt").performClick();
        assertNotDownloaded(thread, "essay-draft.txt");
    }

    private View attachment(String name) {
        ArrayList<View> names = new ArrayList<>();
        list(thread).findViewsWithText(names, name, View.FIND_VIEWS_WITH_TEXT);
        // names.get(0) throws when no view shows the text; otherwise the first match is taken.
        View attachment = names.get(0);
        while (!(attachment instanceof AttachmentView)) attachment = (View) attachment.getParent();
        return attachment;
    }

    @Test
    public void postedMessageAndItsAttachmentReachTheServer() throws Exception {
        openEssay();
        post("Final version attached.", "essay-final.txt", "Cell theory: final.");
        Store.Basket essay = server.store().course(BIOLOGY).baskets.get(0);
        waitUntil(() -> {
            synchronized (server.store()) {
                // The thread starts with two messages, so the post lands at index 2; both the
                // message and its one attachment must be there.
                return essay.messages.size() == 3 && essay.messages.get(2).attachments.size() == 1;
            }
        });
        Store.Message sent = essay.messages.get(2);
        assertEquals("Final version attached. 1001 essay-final.txt Cell theory: final.", sent.comments + " " + sent.authorId
                + " " + sent.attachments.get(0).name + " " + new String(sent.attachments.get(0).data));
        waitUntil(() -> rows(list(thread)).startsWith("Add a message…|Sam Student|"));
    }

    @Test
    public void messageRefusedByTheServerStaysWaitingToBeSent() throws Exception {
        openEssay();
        synchronized (server.store()) {
            // With basket 0 removed, the post targets a basket the server no longer has.
            server.store().course(BIOLOGY).baskets.remove(0); // the instructor removed the basket
        }
        // A one-element array, so the anonymous receiver can set a flag the wait reads.
        boolean[] synced = new boolean[1];
        thread.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                synced[0] = true; // the upload sync has run
            }
        }, new IntentFilter("com.pearson.api.util.actionFinishedSync"));
        post("Too late?", "late.txt", "Late work.");
        waitUntil(() -> synced[0]);
        // dirty=1 selects local messages still marked for upload; exactly one means the refused
        // post stays queued.
        try (Cursor unsent = thread.getContentResolver().query(DropboxMessage.DropboxMessageContract.contentUriForAll(),
                DropboxMessage.DropboxMessageContract.ALL_COLUMNS_JOIN, "dirty=1", null, null)) {
            assertEquals(1, unsent.getCount());
        }
        // The refused message still shows at the top of the thread under the student's name.
        assertTrue(rows(list(thread)).startsWith("Add a message…|Sam Student|"));
    }
}
