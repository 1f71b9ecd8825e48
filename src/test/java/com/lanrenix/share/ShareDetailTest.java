package com.lanrenix.share;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.*;
import com.lanrenix.R;
import com.lanrenix.util.sheets.SheetActivity;
import host.Device;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import server.Store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A stream item's detail with its comments, commenting, and the item's photo and attachment. */
public class ShareDetailTest extends ShareTestCase {

    private SheetActivity detail;
    private ListView list;

    /** Taps "Study group tonight" in the stream and waits for its detail's comments. */
    private void openDetail() {
        openStream();
        tap(stream, titles(stream).indexOf("Study group tonight"));
        detail = started(dashboard);
        list = detail.findViewById(android.R.id.list);
        waitUntil(() -> shown().endsWith("Good idea!]"));
    }

    /** What the detail shows: title | comment count | comments. */
    private String shown() {
        List<String> comments = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.share_commentor_and_comment);
            if (t != null) comments.add(t.getText().toString());
        }
        return detail.getActionBar().getTitle() + "|" + ((TextView) detail.findViewById(R.id.list_count_text)).getText() + "|" + comments;
    }

    @Test
    public void detailShowsItemWithCommentsAndRefreshes() {
        openDetail();
        assertEquals("Casey said...|2 comments|[Sam Student Count me in., Irene Teacher Good idea!]", shown());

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
        waitUntil(() -> stored.size() == 3 && !Device.isSyncing());
        assertEquals("Bring snacks", stored.get(2).content);
        waitUntil(() -> shown().equals("Casey said...|3 comments|[Sam Student Count me in., Irene Teacher Good idea!, Sam Student Bring snacks]"));
    }

    @Test
    public void photoOpensFullScreenAndIsSaved() {
        openStream();
        row("My cell model").findViewById(R.id.media_image_view).performClick();
        ShareStreamPhotoActivity viewer = Robolectric.buildActivity(ShareStreamPhotoActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        waitUntil(() -> ((ImageView) viewer.findViewById(R.id.image_view)).getDrawable() instanceof BitmapDrawable);

        viewer.findViewById(R.id.save_button).performClick();
        assertEquals(viewer.getString(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "OpenClass");
        assertTrue(album.listFiles()[0].length() > 0);
    }

    @Test
    public void attachmentIsDownloadedAndOffered() throws Exception {
        openStream();
        ((ViewGroup) row("Reading list").findViewById(R.id.attachment_container)).getChildAt(0).performClick();
        waitUntil(() -> Intent.ACTION_CHOOSER.equals(shadowOf(dashboard).peekNextStartedActivity().getAction()));

        Intent open = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        File file = new File(open.getData().getPath());
        assertEquals("unit2-reading.txt", file.getName());
        assertEquals("1. The Double Helix\n2. The Selfish Gene\n", Files.readString(file.toPath()));
    }
}
