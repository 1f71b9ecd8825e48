/*
 * Exercises a course roster sheet: its section order, search filtering and per-row follow buttons.
 * rows() flattens the adapter into strings, with separator rows as "[header]" and person rows as
 * "name (role)" plus "+" when the follow button is selected. The follow test clicks buttons by
 * adapter position, so it depends on the order the first test asserts.
 */
package com.lanrenix.people;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.*;
import com.lanrenix.R;
import com.lanrenix.share.ShareTestCase;
import com.lanrenix.util.sheets.SheetActivity;
import host.Device;
import java.util.*;
import org.junit.Test;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A course's roster: order, search, and follow/unfollow per row. */
public class PeopleTest extends ShareTestCase {

    /** Each row: "[header]", or "name (role)" with "+" when I follow the person. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // A row whose separator is visible is recorded only as its bracketed header; the
            // person fields are read only from other rows.
            out.add(v.findViewById(R.id.item_separator).getVisibility() == View.VISIBLE
                    ? "[" + ((TextView) v.findViewById(R.id.item_separator)).getText() + "]"
                    : ((TextView) v.findViewById(R.id.person_name_text)).getText() + " ("
                    + ((TextView) v.findViewById(R.id.person_role_text)).getText() + ")"
                    + (v.findViewById(R.id.following_button).isSelected() ? "+" : ""));
        }
        return out;
    }

    @Test
    public void rosterIsSortedByRoleAndFilteredBySearch() {
        SheetActivity people = openPeople();
        ListView list = people.findViewById(android.R.id.list);
        // Waiting for Casey's "+" ensures the follow state has loaded, not just the names, before
        // the whole list is compared.
        waitUntil(() -> rows(list).contains("Casey Classmate (Student)+"));
        // Staff come first under "[Faculty]", then students under one letter header each,
        // alphabetically.
        assertEquals(List.of("[Faculty]", "Irene Teacher (Instructor)+", "Tom Assistant (Teaching Assistant)",
                "[C]", "Casey Classmate (Student)+", "[G]", "Gina Google (Student)", "[P]", "Pat Private (Student)",
                "[S]", "Sam Student (Student)"), rows(list));

        ((SearchView) shadowOf(people).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery("ca", false);
        // The query "ca" keeps only Casey, and her letter header stays with her while the other
        // headers drop with their rows.
        waitUntil(() -> rows(list).equals(List.of("[C]", "Casey Classmate (Student)+")));
    }

    @Test
    public void followAndUnfollowPerRowReachTheServer() {
        SheetActivity people = openPeople();
        ListView list = people.findViewById(android.R.id.list);
        waitUntil(() -> rows(list).contains("Casey Classmate (Student)+"));
        // By the order asserted above, [Faculty] is 0, Irene 1, Tom 2, [C] 3 and Casey 4, so
        // positions 2 and 4 are Tom and Casey.
        list.getAdapter().getView(2, null, list).findViewById(R.id.following_button).performClick(); // Tom: follow
        list.getAdapter().getView(4, null, list).findViewById(R.id.following_button).performClick(); // Casey: unfollow
        // The pairs are (me, Tom) and (me, Casey), and the wait also covers the sync finishing so
        // the later refresh does not race the upload.
        waitUntil(() -> server.store().follows(1001, 1003) && !server.store().follows(1001, 1004) && !Device.isSyncing());

        server.store().follows().add(new long[] {1001, 1006}); // I follow Gina from elsewhere
        fragment(people, PeopleFragment.class).onRefreshStarted(list); // pull to refresh reloads whom I follow
        // All three rows together show that both local toggles were kept and that the follow added
        // on the server was loaded.
        waitUntil(() -> rows(list).containsAll(List.of("Tom Assistant (Teaching Assistant)+", "Casey Classmate (Student)",
                "Gina Google (Student)+")));
    }
}
