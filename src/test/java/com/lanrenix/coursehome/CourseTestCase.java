package com.lanrenix.coursehome;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.dratetia.api.data.Course;
import com.dratetia.api.data.User;
import com.lanrenix.*;
import com.lanrenix.dashboard.DashboardActivity;
import com.lanrenix.posts.PostFragment;
import com.lanrenix.util.sheets.SheetActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Opens a course the way the dashboard's course list does; reads what screens show; fills post forms. */
public abstract class CourseTestCase extends AppTestCase {

    protected static final long BIOLOGY = 2001;

    /** A new device is a new process: the intro screen's process-wide "showing" flag starts cleared. */
    @Before
    public void clearIntroFlag() throws Exception {
        Field showing = CourseHomeIntroductionFragment.class.getDeclaredField("hasActiveInstance");
        showing.setAccessible(true);
        showing.setBoolean(null, false);
    }

    /** Signs in through the form; returns the intent DashboardActivity.navigateToCourse starts. */
    protected static Intent courseHomeIntent(long campusId, String email, String password) {
        User me = signInToDashboard(email, password).getParcelableExtra("user.userKey");
        Course course = Course.CourseContract.blockingGetCourseForCourseId(RuntimeEnvironment.getApplication(), "" + campusId);
        return new Intent(RuntimeEnvironment.getApplication(), CourseHomeActivity.class)
                .putExtra("courseParcel", course).putExtra("user.userKey", me).putExtra("courseCampusId", campusId);
    }

    protected static Intent courseHomeIntent(long campusId) {
        return courseHomeIntent(campusId, STUDENT, STUDENT_PASSWORD);
    }

    /** The student's course home (phone): taps the named course tool; returns the intent it started. */
    protected static Intent openTool(long campusId, String tool) {
        CourseHomeActivity home = start(CourseHomeActivity.class, courseHomeIntent(campusId));
        shadowOf(home).clearNextStartedActivities();
        tapRow(home.findViewById(R.id.coursehome_navigation_list), tool + "|");
        return shadowOf(home).getNextStartedActivity();
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** What a list shows after a frame has laid out changed rows. */
    protected static String rows(AbsListView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        return shownText(list);
    }

    protected static void tapRow(AbsListView list, String text) {
        waitUntil(() -> rows(list).contains(text));
        int i = 0;
        while (!shownText(list.getChildAt(i)).contains(text)) i++;
        list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, i);
    }

    /** The first started intent for the class, dropping those before it. */
    protected static Intent nextStarted(Activity activity, Class<?> started) {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(started.getName())) return i;
        }
        return null;
    }

    /** The texts a user sees in a view tree, each followed by "|". */
    protected static String shownText(View v) {
        if (!v.isShown()) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(shownText(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** Opens the tool, taps the row and returns the sheet it opens. */
    protected static SheetActivity openRow(String tool, String row) {
        SheetActivity sheet = start(SheetActivity.class, openTool(BIOLOGY, tool));
        tapRow(list(sheet), row);
        return start(SheetActivity.class, nextStarted(sheet, SheetActivity.class));
    }

    protected static ListView list(Activity sheet) {
        return sheet.findViewById(android.R.id.list);
    }

    protected static <T extends PostFragment> T form(FragmentActivity activity, Class<T> form) {
        waitUntil(() -> true);
        return form.cast(activity.getSupportFragmentManager().getFragments().stream().filter(form::isInstance).findFirst().get());
    }

    /** Types the message and attaches a new file: Attach ▸ File ▸ the file picker answers with it. */
    protected static void fill(Activity activity, PostFragment post, String message, String file, String text) throws Exception {
        ((EditText) post.getDialog().findViewById(R.id.post_message_edit)).setText(message);
        post.getDialog().findViewById(R.id.post_attachment_image).performClick();
        GridView types = post.getDialog().findViewById(R.id.attachment_type_gridview);
        types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File picked = new File(activity.getCacheDir(), file);
        Files.writeString(picked.toPath(), text);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** The actions of the viewer chooser a download offers, and the text of the file it opens. */
    protected static String openedFile(Activity activity) throws Exception {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            return chooser.getAction() + " " + view.getAction() + " " + new String(in.readAllBytes());
        }
    }
}
