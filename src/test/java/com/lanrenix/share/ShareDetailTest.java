/*
 * Tests a stream item's detail sheet: its comments, refresh, commenting, opening at a notified
 * comment, and the item's photo viewer and attachment download. openDetail opens "Study group
 * tonight" from the dashboard stream and fills the detail and list fields. shown() then flattens
 * the sheet into "title|count|[comments]" for the assertions. The notification test instead builds
 * the sheet activity directly with the arguments a notification would pass. The photo and
 * attachment tests work from the stream rows only.
 */
package com.lanrenix.share;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.*;
import androidx.test.platform.app.InstrumentationRegistry;
import com.lanrenix.R;
import com.lanrenix.util.sheets.SheetActivity;
import com.tackmobile.sheets.SheetDescriptor;
import host.Device;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import server.Store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A stream item's detail with its comments, commenting, and the item's photo and attachment. */
public class ShareDetailTest extends ShareTestCase {

    /**
     * Set by openDetail, or directly by the notification test; shown() needs both set.
     */
    private SheetActivity detail;
    private ListView list;

    /** Taps "Study group tonight" in the stream and waits for its detail's comments. */
    private void openDetail() {
        openStream();
        tap(stream, titles(stream).indexOf("Study group tonight"));
        detail = started(dashboard);
        list = detail.findViewById(android.R.id.list);
        // "Good idea!" is the last of the seeded comments, so matching the end means every comment
        // has loaded.
        waitUntil(() -> shown().endsWith("Good idea!]"));
    }

    /** What the detail shows: title | comment count | comments. */
    private String shown() {
        List<String> comments = new ArrayList<>();
        // The adapter's count includes header views, so the loop starts after them to skip the
        // item header.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.share_commentor_and_comment);
            // Rows without a comment text view are skipped, so only comments reach the summary.
            if (t != null) comments.add(t.getText().toString());
        }
        return detail.getActionBar().getTitle() + "|" + ((TextView) detail.findViewById(R.id.list_count_text)).getText() + "|" + comments;
    }

    @Test
    public void detailShowsItemWithCommentsAndRefreshes() {
        openDetail();
        // The action bar title is "Casey said..." and the two seeded comments appear oldest first.
        assertEquals("Casey said...|2 comments|[Sam Student Count me in., Irene Teacher Good idea!]", shown());

        // Index 1 is Irene's "Good idea!" by the order asserted above; the server copy is changed
        // so only a refetch can show it.
        server.store().share("9002").comments.get(1).content = "Good idea! Room 4?"; // edited meanwhile
        fragment(detail, ShareDetailFragment.class).onRefreshStarted(list); // pull to refresh
        waitUntil(() -> shown().endsWith("Irene Teacher Good idea! Room 4?]"));
    }

    @Test
    public void postedCommentIsUploadedAndListed() {
        openDetail();
        shadowOf(detail).clickMenuItem(R.id.add_new_post_or_comment);
        DialogFragment dialog = fragment(detail, ShareCommentPostFragment.class);
        ((EditText) dialog.getDialog().findViewById(R.id.post_message_edit)).setText("Bring snacks");
        dialog.getDialog().findViewById(R.id.button_post).performClick();

        List<Store.Comment> stored = server.store().share("9002").comments;
        // The wait includes the sync finishing, so the server holds exactly the third comment
        // before its content is read.
        waitUntil(() -> stored.size() == 3 && !Device.isSyncing());
        assertEquals("Bring snacks", stored.get(2).content);
        // The new comment is listed last, under Sam Student, the user who posted it.
        waitUntil(() -> shown().equals("Casey said...|3 comments|[Sam Student Count me in., Irene Teacher Good idea!, Sam Student Bring snacks]"));

        // the dashboard stream behind the detail still lists the share
        settle();
        // After the detail work settles, the stream behind it must still hold the share.
        assertTrue(titles(stream).contains("Study group tonight"));
    }

    @Test
    public void commentNotificationScrollsToItsComment() {
        Store.Share share = server.store().share("9002");
        for (int i = 0; i < 20; i++) {
            Store.Comment comment = new Store.Comment();
            comment.id = String.valueOf(9710 + i);
            comment.authorId = share.comments.get(0).authorId;
            comment.content = "Comment " + i;
            // Comment i is dated (20 - i) minutes ago, so Comment 0 is 20 minutes old and Comment
            // 19 one minute old, all after the seeded comments.
            comment.created = System.currentTimeMillis() - (20 - i) * 60000L;
            share.comments.add(comment);
        }
        // the arguments NotificationsFragment gives a comment notification's sheet, tapped by the user
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Bundle args = new Bundle();
        // Ids run 9710 to 9729, so "9718" is Comment 8.
        args.putString("commentId", "9718");
        args.putString("shareStreamItemEntryId", "9002");
        // The user key is taken from the signed-in dashboard's intent so the sheet runs as that
        // user.
        detail = Robolectric.buildActivity(SheetActivity.class, SheetActivity.createSheetActivityIntent(RuntimeEnvironment.getApplication(),
                new SheetDescriptor(ShareDetailFragment.class, args), signInToDashboard().getParcelableExtra("user.userKey"), -1)).setup().get();
        list = detail.findViewById(android.R.id.list);
        // Comment 19 is the newest, so this waits for the whole list before checking the scroll.
        waitUntil(() -> shown().endsWith("Sam Student Comment 19]"));
        // Comment 8 is the eleventh comment (two seeded, then Comments 0 to 7 before it), so it
        // sits at headers + 10.
        waitUntil(() -> list.getFirstVisiblePosition() == list.getHeaderViewsCount() + 10); // "Comment 8", after the two earlier ones
    }

    @Test
    public void photoOpensFullScreenAndIsSaved() throws Exception {
        openStream();
        row("My cell model").findViewById(R.id.media_image_view).performClick();
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        // A copy of the viewer intent pointing at an image the server does not have, so no bitmap
        // ever loads.
        ShareStreamPhotoActivity missing = Robolectric.buildActivity(ShareStreamPhotoActivity.class, new Intent(open)
                .putExtra(ShareStreamPhotoActivity.PHOTO_URL_KEY, "https://core-api.lms.example/missing.jpg")).setup().get();
        missing.findViewById(R.id.save_button).performClick(); // no photo has loaded: nothing is saved
        assertEquals(missing.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
        ShareStreamPhotoActivity viewer = Robolectric.buildActivity(ShareStreamPhotoActivity.class, open).setup().get();
        // The real viewer is saved only after its image view holds a decoded bitmap.
        waitUntil(() -> ((ImageView) viewer.findViewById(R.id.image_view)).getDrawable() instanceof BitmapDrawable);

        viewer.findViewById(R.id.save_button).performClick();
        assertEquals(viewer.getString(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
        // Saved photos go to an "OpenClass" folder under the public Pictures directory.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "OpenClass");
        assertTrue(album.listFiles()[0].length() > 0);

        album.listFiles()[0].delete();
        album.delete();
        // A plain file now takes the folder's path, so the next save cannot create the folder or
        // write into it.
        Files.writeString(album.toPath(), ""); // a file where the album was: the photo can't be written
        viewer.findViewById(R.id.save_button).performClick();
        assertEquals(viewer.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void attachmentIsDownloadedAndOffered() throws Exception {
        openStream();
        ((ViewGroup) row("Reading list").findViewById(R.id.attachment_container)).getChildAt(0).performClick();
        // peek leaves the intent queued, so it can still be taken as the next started activity
        // below.
        waitUntil(() -> Intent.ACTION_CHOOSER.equals(shadowOf(dashboard).peekNextStartedActivity().getAction()));

        // The chooser wraps the real ACTION_VIEW intent in EXTRA_INTENT.
        Intent open = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        File file = new File(open.getData().getPath());
        assertEquals("unit2-reading.txt", file.getName());
        // The file is stored under the attachment's own name with exactly the server's bytes.
        assertEquals("1. The Double Helix\n2. The Selfish Gene\n", Files.readString(file.toPath()));
    }

    @Test
    public void attachmentTheServerNoLongerHasIsNeitherSavedNorOffered() {
        openStream();
        // Holds the store's monitor while clearing the uploads, excluding any code that locks the
        // same store during the change.
        synchronized (server.store()) {
            server.store().uploads().clear();
        }
        ((ViewGroup) row("Reading list").findViewById(R.id.attachment_container)).getChildAt(0).performClick();
        assertNotDownloaded(dashboard, "unit2-reading.txt");
    }
}
