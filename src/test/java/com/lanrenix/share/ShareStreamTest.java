package com.lanrenix.share;

import android.app.Dialog;
import android.widget.*;
import com.lanrenix.R;
import host.Device;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import server.Store;
import static org.junit.Assert.*;

/** The stream on the dashboard and in a course (a profile's: PersonDetailTest), and posting to it. */
public class ShareStreamTest extends ShareTestCase {

    @Test
    public void dashboardStreamPagesOlderItemsAndFilters() {
        openStream();
        scrollToEnd(stream); // the page before the last item's date loads
        waitUntil(() -> titles(stream).size() == 19); // 20 items; two posts of one discussion topic share a row
        assertEquals("Course opens", titles(stream).get(18));

        ((Spinner) dashboard.findViewById(R.id.share_spinner)).setSelection(1); // items in no course
        waitUntil(() -> titles(stream).size() == 7);
        assertTrue(titles(stream).containsAll(List.of("Study group tonight", "My cell model", "Hello")));
    }

    @Test
    public void courseStreamPagesTheCourseGroupAndRefreshes() {
        ShareStreamFragment course = fragment(openCourse(signInToDashboard()), ShareStreamFragment.class);
        ListView list = course.getView().findViewById(android.R.id.list);
        // the course's items of the stream that the sign-in's sync fetched (within the hour: no fetch)
        waitUntil(() -> titles(list).contains("Lab safety reminder"));
        assertFalse(titles(list).contains("Syllabus posted"));
        scrollToEnd(list); // the course group's page before the last item's date loads
        // "Syllabus posted" is older than the first page of /api/stream/me: only the course group's page has it.
        // (the page is appended as it comes, then the list reloads from what was saved)
        waitUntil(() -> titles(list).equals(List.of("Lab safety reminder", "Great video on mitosis", "Reproduction",
                "Reading list", "Quiz tips?", "Welcome back", "Lab groups", "Syllabus posted")));

        server.store().share("9001").title = "Lab safety: goggles"; // the teacher edits her post meanwhile
        course.onRefreshStarted(list); // pull to refresh
        waitUntil(() -> "Lab safety: goggles".equals(titles(list).get(0)));
    }

    /** Opens the post dialog through the phone's post bar and fills it in. */
    private Dialog post(String title, String message, int audience) {
        openStream();
        dashboard.findViewById(R.id.share_stream_post_container_for_phone).performClick();
        Dialog dialog = fragment(dashboard, ShareStreamPostFragment.class).getDialog();
        ((EditText) dialog.findViewById(R.id.post_title_edit)).setText(title);
        ((EditText) dialog.findViewById(R.id.post_message_edit)).setText(message);
        ((Spinner) dialog.findViewById(R.id.post_to_spinner)).setSelection(audience); // 0: my followers, then courses
        return dialog;
    }

    private void attach(Dialog dialog, String name, byte[] content) throws Exception {
        dialog.findViewById(R.id.post_attachment_image).performClick();
        pick(dashboard, dialog, name, content);
    }

    /** Waits for the upload sync to have posted the item; returns what the server stored. */
    private Store.Share posted(String title) {
        waitUntil(() -> server.store().shares().stream().anyMatch(s -> title.equals(s.title)) && !Device.isSyncing());
        waitUntil(() -> titles(stream).contains(title));
        return server.store().shares().stream().filter(s -> title.equals(s.title)).findFirst().get();
    }

    @Test
    public void imagePostToCourseIsUploadedAndShown() throws Exception {
        Dialog dialog = post("Microscope", "Look at this slide", 1);
        attach(dialog, "slide.png", PNG);
        dialog.findViewById(R.id.button_post).performClick();
        Store.Share share = posted("Microscope");
        assertEquals("Look at this slide [course_2001] IMAGE_ENTRY", share.content + " " + share.groups + " " + share.entryType);
        assertArrayEquals(PNG, server.store().uploads().get(Long.parseLong(share.media.get("url").replaceAll(".*/", ""))).data);
    }

    @Test
    public void videoLinkPostToFollowersIsShared() {
        post("Watch this", "Great one https://www.youtube.com/watch?v=abcdefghijk", 0).findViewById(R.id.button_post).performClick();
        Store.Share share = posted("Watch this");
        assertEquals("[__myschool] VIDEO_ENTRY https://www.youtube.com/watch?v=abcdefghijk",
                share.groups + " " + share.entryType + " " + share.media.get("src"));
    }

    @Test
    public void fileOverFiveMegabytesIsRefused() throws Exception {
        Dialog dialog = post("Big", "", 0);
        attach(dialog, "huge.pdf", new byte[5 * 1024 * 1024 + 1]);
        assertEquals(dashboard.getString(R.string.attach_error_share_stream_max_file_size), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.findViewById(R.id.attachment_type_gridview).isShown()); // still choosing: nothing attached
    }
}
