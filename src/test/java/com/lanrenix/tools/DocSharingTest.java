/*
 * Checks the Biology course's Doc Sharing tool as the signed-in student: the Lecture Notes list
 * and opening a file, a file the server has dropped, posting a document, and a failed upload.
 * Tests change server.store() under its lock while the app runs, since the running server reads it
 * too. The documents field is set by each test, directly or through post, and later steps read it.
 */
package com.lanrenix.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.EditText;

import com.lanrenix.R;
import com.lanrenix.coursehome.CourseTestCase;
import com.lanrenix.docsharing.DocSharingPostFragment;
import com.lanrenix.util.sheets.SheetActivity;

import org.junit.Test;

import server.Store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DocSharingTest extends CourseTestCase {

    private SheetActivity documents;

    /** Doc Sharing ▸ Lecture Notes; then the post form with the message and a file. */
    private DocSharingPostFragment post(String message, String file, String content) throws Exception {
        documents = openRow("Doc Sharing", "Lecture Notes|");
        waitUntil(() -> rows(list(documents)).contains("syllabus.txt"));
        shadowOf(documents).clickMenuItem(R.id.add_new_document);
        DocSharingPostFragment post = form(documents, DocSharingPostFragment.class);
        ((EditText) post.getDialog().findViewById(R.id.post_message_edit)).setText(message);
        // The check comes before fill, so a message alone must leave Post disabled.
        assertFalse(post.mPostButton.isEnabled()); // not without a file
        fill(documents, post, message, file, content);
        return post;
    }

    /**
     * The first category of the Biology store, read live; callers lock the store where the server
     * may be writing.
     */
    private Store.Category lectureNotes() {
        return server.store().course(BIOLOGY).categories.get(0);
    }

    @Test
    public void categoryListsItsDocumentsNewestFirstAndOpensOneTapped() throws Exception {
        documents = openRow("Doc Sharing", "Lecture Notes|");
        waitUntil(() -> rows(list(documents)).contains("syllabus.txt"));
        String shown = rows(list(documents));
        assertTrue(shown, shown.startsWith("week1-notes.txt|Irene Teacher|"));
        // The first document's description and size come before syllabus.txt; a position above
        // zero also rules out syllabus.txt leading the list.
        assertTrue(shown, shown.indexOf("|Week 1 lecture notes|27 B|syllabus.txt|Irene Teacher|") > 0);
        assertFalse("instructor-only document shown to a student", shown.contains("quiz-answer-key"));

        // Cleared so openedFile sees only the intent the tap starts.
        shadowOf(documents).clearNextStartedActivities();
        tapRow(list(documents), "syllabus.txt");
        assertEquals("android.intent.action.CHOOSER android.intent.action.VIEW BIO-101 syllabus: cells, genetics, evolution.",
                openedFile(documents));
    }

    @Test
    public void documentTheServerNoLongerHasIsNeitherSavedNorOffered() {
        documents = openRow("Doc Sharing", "Lecture Notes|");
        waitUntil(() -> rows(list(documents)).contains("syllabus.txt"));
        synchronized (server.store()) {
            // Removed after the list has loaded, so the row is still on screen when tapped.
            lectureNotes().documents.removeIf(d -> d.file.name.equals("syllabus.txt"));
        }
        tapRow(list(documents), "syllabus.txt");
        assertNotDownloaded(documents, "syllabus.txt");
    }

    @Test
    public void postedDocumentIsUploadedBySyncAndListed() throws Exception {
        DocSharingPostFragment post = post("My lab notes", "lab-notes.txt", "Mitochondria make ATP.");
        // The expected "true" below comes from this toggle.
        post.getDialog().findViewById(R.id.entire_class_button).performClick(); // now "Instructor only"
        post.mPostButton.performClick();
        waitUntil(() -> {
            synchronized (server.store()) {
                // Lecture Notes starts with three documents, so four means the upload arrived, and
                // the new one is the last, index 3.
                return lectureNotes().documents.size() == 4;
            }
        });
        Store.Document posted = lectureNotes().documents.get(3);
        assertEquals("My lab notes true lab-notes.txt Mitochondria make ATP.",
                posted.description + " " + posted.instructorOnly + " " + posted.file.name + " " + new String(posted.file.data));
        // The list then shows the new file first, under the student's name.
        waitUntil(() -> rows(list(documents)).startsWith("lab-notes.txt|Sam Student|"));
    }

    @Test
    public void failedUploadIsNotified() throws Exception {
        DocSharingPostFragment post = post("Offline notes", "offline.txt", "Written on the bus.");
        // Stopped after the form is filled but before Post, so only the upload itself fails.
        server.stop(); // the upload cannot reach the server
        post.mPostButton.performClick();
        NotificationManager notifications = documents.getSystemService(NotificationManager.class);
        waitUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Upload failed: offline.txt could not be uploaded.",
                shadowOf(shown).getContentTitle() + ": " + shadowOf(shown).getContentText());
        // Nothing reached the store: it still holds the three documents it started with.
        assertEquals(3, lectureNotes().documents.size());
    }
}
