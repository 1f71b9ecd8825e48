/*
 * Walks course 2001's discussion screens the way the app's own screens lead there. The thread
 * sheet opens from a course menu item, a topic from the thread's list and a response tree from the
 * topic's list, each a SheetActivity built from the intent the previous screen started. Tests
 * check what is shown and where taps lead, read state back through the content provider, and
 * inspect or change the server's store while holding its lock. The text and row helpers search
 * view trees by shown text, so assertions and clicks work on what the user sees.
 */
package com.lanrenix.discussions;

import android.accounts.Account;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.support.v4.app.Fragment;
import android.view.*;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.*;

import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.data.CourseMenuItem;
import com.dratetia.api.data.DiscussionResponse.DiscussionResponseContract;
import com.dratetia.api.data.DiscussionResponseAttachment;
import com.dratetia.api.data.User;
import com.dratetia.api.data.UserDiscussionTopic;
import com.lanrenix.*;
import com.lanrenix.browse.BrowserActivity;
import com.lanrenix.coursecontent.CourseToolHelper;
import com.lanrenix.util.sheets.SheetActivity;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;

import host.Device;
import server.Store;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Course 2001's "Unit 1 Discussion" (thread 4001, first topic 4101) as the seeded student uses it. */
public class DiscussionsTest extends AppTestCase {

    @Test
    public void threadShowsIntroductionAndTopicsWithCountsAndOpensLinks() throws Exception {
        SheetActivity thread = openThread();
        ListView list = thread.findViewById(android.R.id.list);
        WebView intro = list.findViewById(R.id.webview);
        // Waits for the topic list and for the introduction's HTML to be loaded into the web view,
        // both of which arrive after setup.
        waitUntil(() -> text(list).contains("Plant vs animal cells") && shadowOf(intro).getLastLoadDataWithBaseURL() != null);
        assertEquals("Unit 1 Discussion", thread.getActionBar().getTitle().toString());
        // text() joins shown texts with '|', so this checks topic titles with their unread, by-you
        // and total counts in list order.
        assertTrue(text(list).contains("2 topics|What makes a cell alive?|1 unread, 2 by you, 4 total|"
                + "Plant vs animal cells|1 unread, 0 by you, 1 total|"));
        assertTrue(shadowOf(intro).getLastLoadDataWithBaseURL().data.contains("Discuss what you learned about cells"));
        // a protected file of the API's host, embedded in the introduction, loads with the user's token
        WebResourceResponse embedded = shadowOf(intro).getWebViewClient().shouldInterceptRequest(intro,
                "https://core-api.lms.example/courses/2001/threadeddiscussions/4001/topics/4101/responses/4204/attachments/4205");
        assertEquals("Prophase, metaphase, anaphase, telophase.", new String(embedded.getData().readAllBytes(), UTF_8));
        // An ordinary link opens BrowserActivity with the URL as BROWSER_CONTENT, while a YouTube
        // watch link starts an activity carrying the video id.
        shadowOf(intro).getWebViewClient().shouldOverrideUrlLoading(intro, "https://www.example.org/cells.html");
        Intent browser = shadowOf(thread).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://www.example.org/cells.html", browser.getStringExtra("BROWSER_CONTENT"));
        shadowOf(intro).getWebViewClient().shouldOverrideUrlLoading(intro, "https://www.youtube.com/watch?v=cell42");
        assertEquals("cell42", shadowOf(thread).getNextStartedActivity().getStringExtra("video_id"));
    }

    @Test
    public void tappingAnUnreadResponseMarksItReadOnTheServerAndOpensItsTree() {
        SheetActivity topic = openTopic();
        ListView list = topic.findViewById(android.R.id.list);
        assertEquals("4 responses, 1 unread", topic.getActionBar().getSubtitle().toString());
        assertTrue(row(list, "Reproduction").findViewById(R.id.response_unread_indicator).isShown());

        // Opening the unread response starts its tree, and the read mark reaches the server
        // through a sync. The row indicator and the subtitle counts update only after that sync.
        row(list, "Reproduction").performClick();
        SheetActivity tree = open(startedActivity(topic, SheetActivity.class));
        assertEquals("Reproduction", tree.getActionBar().getTitle().toString());
        waitUntil(() -> !Device.isSyncing() && !row(list, "Reproduction").findViewById(R.id.response_unread_indicator).isShown());
        assertEquals("4 responses, 0 unread", topic.getActionBar().getSubtitle().toString());
        synchronized (server.store()) {
            assertTrue(server.store().isRead(1001, 4204));
        }
    }

    @Test
    public void responseTreeExpandsReplies() {
        ListView list = openTree("Metabolism").findViewById(android.R.id.list);
        // Replies stay collapsed until the parent's row is tapped; then the nested reply and its
        // author appear.
        waitUntil(() -> text(list).contains("Irene Teacher"));
        assertFalse(text(list).contains("Which organelle"));

        row(list, "Irene Teacher").performClick();
        waitUntil(() -> text(list).contains("Which organelle"));
        assertTrue(text(list).contains("Sam Student"));
    }

    @Test
    public void responseAttachmentIsListedDownloadedAndOpened() throws Exception {
        SheetActivity tree = openTree("Reproduction");
        ListView list = tree.findViewById(android.R.id.list);
        waitUntil(() -> text(list).contains("mitosis-notes.txt"));

        row(list, "mitosis-notes.txt").performClick();
        // Tapping the attachment downloads it and starts a chooser whose wrapped view intent
        // points at the saved file in the public Downloads directory.
        waitUntil(() -> Intent.ACTION_CHOOSER.equals(shadowOf(tree).peekNextStartedActivity().getAction()));
        Intent view = shadowOf(tree).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "mitosis-notes.txt");
        assertEquals(saved.getPath(), view.getData().getPath());
        assertEquals("Prophase, metaphase, anaphase, telophase.", new String(Files.readAllBytes(saved.toPath()), UTF_8));

        // The stored attachment, as the download dialog's arguments carry it, survives a Parcel.
        DiscussionResponseAttachment stored = DiscussionResponseAttachment.DiscussionResponseAttachmentContract
                .blockingGetAttachmentsForResponse(tree, 2001, 4001, 4101, 4204).get(0);
        // A string written after the attachment must read back intact, which shows the
        // attachment's parcel form reads exactly what it writes.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(stored, 0);
        parcel.writeString("next");
        parcel.setDataPosition(0);
        DiscussionResponseAttachment copy = parcel.readParcelable(DiscussionResponseAttachment.class.getClassLoader());
        assertEquals("mitosis-notes.txt", copy.getName());
        assertEquals(4204, copy.getResponseId());
        assertEquals("next", parcel.readString());
    }

    @Test
    public void attachmentTheServerNoLongerHasIsNeitherSavedNorOffered() {
        SheetActivity tree = openTree("Reproduction");
        ListView list = tree.findViewById(android.R.id.list);
        waitUntil(() -> text(list).contains("mitosis-notes.txt"));
        // Every attachment is removed on the server after the list has shown one, so the download
        // finds nothing: the file must not be saved and no chooser offered.
        synchronized (server.store()) {
            server.store().course(2001).threads.get(0).topics.get(0).responses.forEach(r -> r.attachments.clear());
        }
        row(list, "mitosis-notes.txt").performClick();
        assertNotDownloaded(tree, "mitosis-notes.txt");
    }

    @Test
    public void replyWithAttachmentIsUploadedAndThenCarriesTheServerId() throws Exception {
        SheetActivity tree = openTree("Reproduction");
        DiscussionsPostFragment post = reply(tree);
        message(post, "Mitosis makes two identical cells.");
        File notes = new File(tree.getCacheDir(), "mitosis.txt");
        Files.write(notes.toPath(), "two cells".getBytes(UTF_8));
        attach(tree, post, notes);
        assertEquals("mitosis.txt", ((TextView) post.getDialog().findViewById(R.id.post_attachment_name)).getText().toString());
        Account account = PearsonAccountManager.get().getCurrentAccount(tree);
        ContentResolver.setIsSyncable(account, "com.lanrenix.authority", 0); // no sync before the temporary id is seen
        post.getDialog().findViewById(R.id.button_post).performClick();
        // The reply is stored locally first with a negative temporary id, and the topic's total
        // count rises from 4 to 5 before any upload.
        waitUntil(() -> localId("Re: Reproduction") != 0);
        assertTrue(localId("Re: Reproduction") < 0);
        assertEquals(5, UserDiscussionTopic.UserDiscussionTopicContract.blockingGetTopic(tree, "2001", "4101")
                .getChildResponseCounts().getTotalResponseCount());

        // Turning sync back on and requesting a dirty sync uploads the reply and its file. The
        // local row then carries the positive id the server assigned.
        ContentResolver.setIsSyncable(account, "com.lanrenix.authority", 1);
        Bundle upload = new Bundle();
        upload.putBoolean("keySyncDirty", true);
        ContentResolver.requestSync(account, "com.lanrenix.authority", upload);
        waitUntil(() -> !Device.isSyncing() && localId("Re: Reproduction") > 0);
        // The server's newest response in the topic must match the reply's title, id, parent 4204,
        // text and attachment bytes.
        synchronized (server.store()) {
            java.util.List<Store.Response> all = server.store().course(2001).threads.get(0).topics.get(0).responses;
            Store.Response stored = all.get(all.size() - 1);
            assertEquals("Re: Reproduction", stored.title);
            assertEquals(localId("Re: Reproduction"), stored.id);
            assertEquals(4204, stored.parentId);
            assertEquals("Mitosis makes two identical cells.", stored.description);
            assertEquals("mitosis.txt", stored.attachments.get(0).name);
            assertEquals("two cells", new String(stored.attachments.get(0).data, UTF_8));
        }
    }

    @Test
    public void attachmentOverTheSizeLimitIsRefused() throws Exception {
        SheetActivity tree = openTree("Reproduction");
        DiscussionsPostFragment post = reply(tree);
        File big = new File(tree.getCacheDir(), "lecture.mp4");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // The length is 21 × 1024 × 1024 = 22,020,096 bytes, set without writing any data;
            // only the size matters to the check.
            f.setLength(21 * 1024 * 1024);
        }
        attach(tree, post, big);
        assertEquals(tree.getString(R.string.attach_error_max_file_size), ShadowToast.getTextOfLatestToast());
        // After the refused file, cancel returns the dialog to its message editor with no
        // attachment view shown.
        post.getDialog().findViewById(R.id.button_cancel).performClick();
        assertTrue(post.getDialog().findViewById(R.id.post_message_edit).isShown());
        assertFalse(post.getDialog().findViewById(R.id.attachment_view).isShown());
    }

    @Test
    public void cancellingWithTextAsksBeforeDiscarding() {
        SheetActivity tree = openTree("Reproduction");
        DiscussionsPostFragment post = reply(tree);
        message(post, "Half a thought");
        // With text entered, cancel opens a discard confirmation while the post dialog stays
        // showing.
        post.getDialog().findViewById(R.id.button_cancel).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(tree.getString(R.string.confirmation_dialog_msg_discard),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertTrue(post.getDialog().isShowing());

        // Confirming removes the post fragment without storing any response.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !post.isAdded());
        assertEquals(0, localId("Re: Reproduction"));
    }

    // ---- the way there, as the app's own screens lead ----

    /** The discussion item of course 2001's content menu, opened as the content screen does. */
    private static SheetActivity openThread() {
        // The signed-in user comes from the dashboard intent's user.userKey extra. The menu item
        // sets the title, thread id 4001 and the discussion flag before the sheet descriptor is
        // built from it.
        User me = signInToDashboard().getParcelableExtra("user.userKey");
        CourseMenuItem item = new CourseMenuItem();
        item.setTitle("Unit 1 Discussion");
        item.setRelatedCourseItemId(4001);
        item.setRelatedCourseItemIsDiscussionItem(true);
        return open(SheetActivity.createSheetActivityIntent(RuntimeEnvironment.getApplication(),
                CourseToolHelper.sheetDescriptorForCourseMenuItem(item, null), me, 2001));
    }

    private static SheetActivity openTopic() {
        SheetActivity thread = openThread();
        ListView topics = thread.findViewById(android.R.id.list);
        waitUntil(() -> text(topics).contains("What makes a cell alive?"));
        row(topics, "What makes a cell alive?").performClick();
        SheetActivity topic = open(startedActivity(thread, SheetActivity.class));
        // Also waits for the subtitle, so its response counts are set before callers read them.
        waitUntil(() -> text(topic.findViewById(android.R.id.list)).contains("Reproduction")
                && topic.getActionBar().getSubtitle() != null);
        return topic;
    }

    private static SheetActivity openTree(String response) {
        SheetActivity topic = openTopic();
        row(topic.findViewById(android.R.id.list), response).performClick();
        return open(startedActivity(topic, SheetActivity.class));
    }

    private static SheetActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and shown.
        return Robolectric.buildActivity(SheetActivity.class, intent).setup().get();
    }

    private static DiscussionsPostFragment reply(SheetActivity tree) {
        // The add menu item opens the post dialog as a fragment under a fixed tag, and the dialog
        // must be showing before it is returned.
        shadowOf(tree).clickMenuItem(R.id.add_new_document);
        waitUntil(() -> true);
        Fragment post = tree.getSupportFragmentManager().findFragmentByTag("com.lanrenix.share.DiscussionsResponseTreeFragment#PostDialog");
        assertTrue(((DiscussionsPostFragment) post).getDialog().isShowing());
        return (DiscussionsPostFragment) post;
    }

    private static void message(DiscussionsPostFragment post, String text) {
        ((EditText) post.getDialog().findViewById(R.id.post_message_edit)).setText(text);
    }

    /** Attach ▸ File ▸ the picker answers with the file. */
    private static void attach(Activity activity, DiscussionsPostFragment post, File file) {
        // Cell 1 of the attachment type grid is built from the adapter and clicked. The picker
        // intent started for a result is then answered with RESULT_OK and a file URI.
        post.getDialog().findViewById(R.id.post_attachment_image).performClick();
        GridView types = post.getDialog().findViewById(R.id.attachment_type_gridview);
        types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The id of the stored response with this title; 0 when there is none. */
    private static long localId(String title) {
        // Queries every stored response by title. A not-yet-uploaded reply has a negative id, an
        // uploaded one the server's positive id, and 0 means no row.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                DiscussionResponseContract.ALL_CONTENT_URI, null, "responseTitle=?", new String[]{title}, null)) {
            return c.moveToFirst() ? c.getLong(c.getColumnIndex("responseId")) : 0;
        }
    }

    /** The shown texts, in order, each followed by '|'. */
    static String text(View v) {
        // Hidden views and their subtrees add nothing, and empty texts are skipped. For example,
        // shown views '2 topics' then 'Plant vs animal cells' give '2 topics|Plant vs animal
        // cells|'.
        StringBuilder out = new StringBuilder();
        if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('|');
        }
        for (int i = 0; v.isShown() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    /** The clickable view around the shown text. */
    private static View row(View v, String text) {
        // Finds the matching TextView depth first and returns it as the recursion climbs. At each
        // level the parent replaces it when the parent has a click listener and the found view has
        // none, so the result is the nearest clickable ancestor. Returns null when the view is
        // hidden or the text is absent.
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = row(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found.hasOnClickListeners() || !v.hasOnClickListeners() ? found : v;
        }
        return null;
    }
}
