/*
 * Checks the no-network banner and the sign-in button on the password form as the mobile network
 * drops and returns. setOnline first changes the shadow ConnectivityManager's state and then
 * broadcasts CONNECTIVITY_ACTION, so the app reads the new state when the broadcast arrives.
 * animate advances the main looper's clock past the banner's slide so that its final place can be
 * checked.
 */
package com.lanrenix.account;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lanrenix.AppTestCase;
import com.lanrenix.MainActivity;
import com.lanrenix.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectivityTest extends AppTestCase {

    /** The mobile network comes or goes, and the system broadcasts the change. */
    private static void setOnline(boolean online) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A mobile network that is available (true), with a detailed state and a coarse state that
        // match online or offline.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Offline is shown by having no active network at all; the mobile entry stays registered
        // either way.
        shadowOf(cm).setActiveNetworkInfo(online ? mobile : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.sign_in_button) != null);
        return activity;
    }

    /** Lets the 400 ms slide run to its end. */
    private static void animate() {
        // Moves the looper's clock 500 ms, which is 100 ms past the slide, and runs the frames and
        // anything else posted in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void offlineAtStartShowsBannerAndKeepsSignInDisabled() {
        // Going offline before launch makes the form start offline instead of reacting to a
        // change.
        setOnline(false);
        MainActivity activity = launch();
        ((EditText) activity.findViewById(R.id.username_edit)).setText(STUDENT);
        ((EditText) activity.findViewById(R.id.password_edit)).setText(STUDENT_PASSWORD);
        animate();
        View banner = activity.findViewById(R.id.no_network_error);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // A y of 0 means the banner has slid fully into place at the top of its parent.
        assertEquals(0f, banner.getY(), 0f);
        // It stays disabled although both fields are filled, so being offline by itself blocks
        // sign-in.
        assertFalse(activity.findViewById(R.id.sign_in_button).isEnabled());
    }

    @Test
    public void networkChangesSlideBannerAndFollowFormState() {
        MainActivity activity = launch();
        View banner = activity.findViewById(R.id.no_network_error);
        View button = activity.findViewById(R.id.sign_in_button);
        assertEquals(View.GONE, banner.getVisibility());
        ((EditText) activity.findViewById(R.id.username_edit)).setText(STUDENT);
        // A username alone is not enough; the button needs both fields.
        assertFalse("password empty", button.isEnabled());
        ((EditText) activity.findViewById(R.id.password_edit)).setText(STUDENT_PASSWORD);
        assertTrue(button.isEnabled());

        setOnline(false);
        animate();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0f, banner.getY(), 0f);
        assertFalse(button.isEnabled());

        setOnline(true);
        animate();
        // Once back online the banner is hidden again, and the button follows the form, which is
        // still complete.
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(button.isEnabled());
    }
}
