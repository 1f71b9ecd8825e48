/*
 * Helpers that drive the app under Robolectric as its own screens do: sign in, build activities
 * from the intents the app would send, find fragments and list rows, and read back what a user
 * sees. openStream fills the shared dashboard and stream fields, which row reads, so row needs
 * openStream to have run first. started builds the next screen from the intent the previous
 * activity recorded, which openPeople relies on after tapping a tool.
 */
package com.lanrenix.share;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.support.v4.app.FragmentActivity;
import android.view.*;
import android.widget.*;
import com.dratetia.api.data.Course;
import com.lanrenix.*;
import com.lanrenix.coursehome.CourseHomeActivity;
import com.lanrenix.dashboard.DashboardActivity;
import com.lanrenix.persondetail.PersonDetailFragment;
import com.lanrenix.util.sheets.SheetActivity;
import com.tackmobile.sheets.SheetDescriptor;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Opens the share stream and people screens the way the app's own code does. */
public abstract class ShareTestCase extends AppTestCase {

    protected static final byte[] PNG = Base64.getDecoder().decode( // 1x1
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    protected DashboardActivity dashboard;
    protected ListView stream;

    /** Signs in, opens the dashboard (phone) and waits for the stream's first page. */
    protected void openStream() {
        dashboard = Robolectric.buildActivity(DashboardActivity.class, signInToDashboard()).setup().get();
        stream = fragment(dashboard, ShareStreamFragment.class).getView().findViewById(android.R.id.list);
        // Fifteen titled rows is the first page; titles skips null items, so headers and the
        // paging row are not counted.
        waitUntil(() -> titles(stream).size() == 15);
    }

    /**
     * The adapter builds this row anew with no recycled view, so it is not the view laid out on
     * screen and changes to it do not show in the list.
     */
    protected View row(String title) {
        return stream.getAdapter().getView(titles(stream).indexOf(title), null, stream);
    }

    /** The sheet an avatar opens (AvatarView). */
    protected static SheetActivity openProfile(Intent dashboard, String personaId) {
        Bundle args = new Bundle();
        args.putString("personaId", personaId);
        return Robolectric.buildActivity(SheetActivity.class, SheetActivity.createSheetActivityIntent(RuntimeEnvironment.getApplication(),
                new SheetDescriptor(PersonDetailFragment.class, args), dashboard.getParcelableExtra("user.userKey"), -1)).setup().get();
    }

    /** The Biology course home, started as DashboardActivity.navigateToCourse does. */
    protected static CourseHomeActivity openCourse(Intent dashboard) {
        // The course must already be in the app's local data: a null result fails at getCampusId
        // below.
        Course course = Course.CourseContract.blockingGetCourseForCourseId(RuntimeEnvironment.getApplication(), "2001");
        // The cast on the user key picks the Parcelable overload of putExtra, since
        // getParcelableExtra's result type is inferred.
        return Robolectric.buildActivity(CourseHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), CourseHomeActivity.class)
                .putExtra("courseParcel", course).putExtra("courseCampusId", course.getCampusId())
                .putExtra("user.userKey", (Parcelable) dashboard.getParcelableExtra("user.userKey"))).setup().get();
    }

    /** Taps the Biology course's last tool, People. */
    protected static SheetActivity openPeople() {
        CourseHomeActivity home = openCourse(signInToDashboard());
        ListView tools = home.findViewById(R.id.coursehome_navigation_list);
        waitUntil(() -> tools.getCount() > 0);
        // Taking the last position is what makes this People; a change to the tools' order taps
        // another tool.
        tap(tools, tools.getCount() - 1);
        return started(home);
    }

    protected static SheetActivity started(Activity from) {
        // getNextStartedActivity takes the intent at the front of the shadow's queue, so each call
        // consumes one started activity.
        return Robolectric.buildActivity(SheetActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    protected static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    protected static <T> T fragment(FragmentActivity activity, Class<T> type) {
        waitUntil(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        // Returns the first match in the fragment manager's order; get() cannot fail here, since
        // the wait above saw one.
        return type.cast(activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /** Taps "Choose Image" in the dialog's attachment grid and answers the chooser with a picked file. */
    protected static void pick(Activity activity, Dialog dialog, String name, byte[] content) throws Exception {
        ((GridView) dialog.findViewById(R.id.attachment_type_gridview)).performItemClick(null, 0, 0);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        // The chooser must be the next intent this activity started, so nothing else may be queued
        // before the grid tap.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    /** Scrolls to the last item, so the paging row after it is laid out. */
    protected static void scrollToEnd(ListView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list's pending re-selection
        // count - 2 is the last item because the paging row sits at count - 1: with 15 items and
        // the paging row, count is 16 and position 14 is selected.
        list.setSelection(list.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The titles shown in the stream's rows. */
    protected static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == null) continue; // header or paging row
            View row = list.getAdapter().getView(i, null, list);
            TextView t = row.findViewById(R.id.share_title);
            // share_title is read when the row has it and share_topic_title otherwise; each
            // counted row needs one of the two.
            out.add(((TextView) (t != null ? t : row.findViewById(R.id.share_topic_title))).getText().toString());
        }
        return out;
    }

    /** The texts a user sees in a view tree, each followed by "|". */
    protected static String shownText(View v) {
        // isShown is false under a hidden ancestor too, so whole hidden subtrees add nothing.
        if (!v.isShown()) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        // A visible group holding TextViews "Points" and "88.0/100" yields "Points|88.0/100|"; a
        // view that is neither text nor group gives an empty string.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(shownText(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
