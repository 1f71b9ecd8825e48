package com.lanrenix.people;

import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.*;
import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.util.APIUtil;
import com.lanrenix.*;
import com.lanrenix.dashboard.DashboardActivity;
import com.lanrenix.persondetail.PersonDetailAvatarPostFragment;
import com.lanrenix.share.*;
import com.lanrenix.util.sheets.SheetActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import host.Device;
import java.io.InputStream;
import java.util.*;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import server.Store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A person's profile (phone): posts, about, follow, private profile, Skype, and changing my avatar. */
public class PersonDetailTest extends ShareTestCase {

    @Test
    public void profileShowsPostsAboutAndFollowToggleReachesServer() {
        SheetActivity profile = openProfile(signInToDashboard(), "berlin_cclassmate");
        ListView posts = fragment(profile, ShareStreamFragment.class).getView().findViewById(android.R.id.list);
        waitUntil(() -> titles(posts).contains("Flashcards")); // fetched by the sign-in's sync
        scrollToEnd(posts);
        posts.scrollListBy(posts.getHeight()); // past the tall last post: the profile stream's page before its date loads
        // "Coffee?" is older than the first page of /api/stream/me: only the profile stream's page has it.
        // (the page is appended as it comes, then the list reloads from what was saved)
        waitUntil(() -> titles(posts).equals(List.of("Study group tonight", "Flashcards", "Coffee?")));
        posts.setSelection(0); // back to the top
        waitUntil(() -> shownText(posts).startsWith("Casey Classmate|Unfollow|1 Followers|")); // the header, once the profile is loaded
        profile.findViewById(R.id.profile_more_button).performClick(); // "About Casey"
        SheetActivity about = started(profile);
        waitUntil(() -> shownText(about.getWindow().getDecorView()).contains("Nursing"));

        profile.findViewById(R.id.follow_button).performClick();
        assertTrue(shownText(posts).startsWith("Casey Classmate|Follow|"));
        waitUntil(() -> !server.store().follows(1001, 1004) && !Device.isSyncing());
    }

    /** The row of a person in a followers or following list, as the list shows it. */
    private static View personRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.person_name_text)).getText().toString())) return row;
        }
        return null;
    }

    @Test
    public void unfollowAndFollowInAFollowingListReachTheServer() {
        SheetActivity profile = openProfile(signInToDashboard(), "berlin_tassist");
        waitUntil(() -> profile.findViewById(R.id.profile_following).isShown());
        profile.findViewById(R.id.profile_following).performClick();
        SheetActivity following = started(profile);
        ListView list = following.findViewById(android.R.id.list);
        waitUntil(() -> personRow(list, "Irene Teacher") != null
                && personRow(list, "Irene Teacher").findViewById(R.id.following_button).isSelected()); // whom Tom and I follow

        personRow(list, "Irene Teacher").findViewById(R.id.following_button).performClick();
        waitUntil(() -> !server.store().follows(1001, 1002) && !Device.isSyncing());
        waitUntil(() -> !personRow(list, "Irene Teacher").findViewById(R.id.following_button).isSelected());
        settle();
        int settled = fetchesStarted();
        settle();
        assertEquals("the list keeps fetching", settled, fetchesStarted());
        personRow(list, "Irene Teacher").findViewById(R.id.following_button).performClick();
        waitUntil(() -> server.store().follows(1001, 1002) && !Device.isSyncing());
    }

    @Test
    public void privateProfileShowsPrivateView() {
        SheetActivity people = openPeople();
        ListView roster = people.findViewById(android.R.id.list);
        waitUntil(() -> roster.getAdapter().getCount() == 11);
        tap(roster, 8); // Pat Private, whose profile the server refuses (403)
        SheetActivity profile = started(people);
        waitUntil(() -> profile.findViewById(R.id.private_profile_icon).isShown());
        assertEquals("Pat's profile is private.|Follow|", shownText(profile.findViewById(R.id.profile_loading_indicator)));
    }

    @Test
    public void skypeActionOffersTheSkypeApp() {
        MainActivity main = signIn("teacher@school.example", "teacher123"); // Sam, whom the teacher views, has a Skype name
        waitUntil(() -> startedActivity(main, DashboardActivity.class) != null);
        SheetActivity profile = openProfile(startedActivity(main, DashboardActivity.class), "berlin_sstudent");
        waitUntil(() -> profile.findViewById(R.id.skype_button).isShown());
        profile.findViewById(R.id.skype_button).performClick(); // no Skype on this device: its store page opens
        assertEquals("market://details?id=com.skype.raider", shadowOf(profile).getNextStartedActivity().getDataString());
    }

    /** Opens my profile (with sign-out), taps change-avatar and picks an image in the gallery. */
    private void pickNewAvatar(Runnable meanwhile) throws Exception {
        SheetActivity profile = openProfile(signInToDashboard(), "berlin_sstudent");
        waitUntil(() -> profile.findViewById(R.id.sign_out_button).isShown());
        meanwhile.run();
        profile.findViewById(R.id.upload_avatar_button).performClick();
        pick(profile, fragment(profile, PersonDetailAvatarPostFragment.class).getDialog(), "me.png", PNG);
    }

    private boolean serverHasNewAvatar() {
        return Arrays.equals(PNG, server.store().user(1001L).avatar);
    }

    /** The width of my avatar in the image cache, -1 when not cached. */
    private static int cachedAvatarWidth() {
        String url = APIUtil.getAvatarForIdURL("berlin_sstudent").toString();
        try {
            Bitmap b = BitmapFactory.decodeFile(ImageLoader.getInstance().getDiscCache().get(url).getPath());
            return b == null ? -1 : b.getWidth();
        } catch (RuntimeException e) {
            return -1; // the image loader is still writing it
        }
    }

    @Test
    public void newAvatarIsUploadedAndAnnounced() throws Exception {
        List<String> changed = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed.add(intent.getStringExtra(PersonDetailAvatarPostFragment.PROFILE_AFFINITY_ID));
            }
        }, new IntentFilter(PersonDetailAvatarPostFragment.AVATAR_CHANGE));

        pickNewAvatar(() -> waitUntil(() -> cachedAvatarWidth() > 1)); // the profile shows the old avatar
        waitUntil(() -> serverHasNewAvatar() && changed.contains("berlin_sstudent"));
        waitUntil(() -> cachedAvatarWidth() == 1); // old image dropped from the cache; the server's new one shown
    }

    /** The kept copy a dirty avatar row points at, or null when there is no such row. */
    private static Uri keptAvatar(Context app) {
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.lanrenix.authority/avatar"), null,
                "avatarIsDirty=1", null, null)) {
            return c != null && c.moveToFirst() ? Uri.parse(c.getString(c.getColumnIndex("avatarLocalPath"))) : null;
        }
    }

    @Test
    public void failedAvatarUploadIsKeptAndRetriedBySync() throws Exception {
        Store.User me = server.store().user("sstudent");
        pickNewAvatar(() -> me.userName = "away"); // the server knows no berlin_sstudent: the upload fails
        Context app = RuntimeEnvironment.getApplication();
        waitUntil(() -> keptAvatar(app) != null && !Device.isSyncing()); // the sync the provider asked for failed too
        try (InputStream kept = app.getContentResolver().openInputStream(keptAvatar(app))) {
            assertArrayEquals(PNG, kept.readAllBytes());
        }
        assertFalse(serverHasNewAvatar());

        me.userName = "sstudent";
        Bundle extras = new Bundle();
        extras.putBoolean("keySyncDirty", true);
        ContentResolver.requestSync(PearsonAccountManager.get().getCurrentAccount(app), "com.lanrenix.authority", extras);
        waitUntil(() -> serverHasNewAvatar() && !Device.isSyncing());
        assertNull(keptAvatar(app));
    }
}
