/*
 * Robolectric tests of WelcomeActivity that cover both startup branches, which a logged-in flag in
 * the default shared preferences selects. They also cover the log-in and register buttons. launch
 * stores the flag before the activity is built, so the activity sees the chosen state when it is
 * created. The delays are checked by moving the main looper's virtual clock.
 */
package com.ralranor.magellan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private WelcomeActivity launch(boolean loggedIn) {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flag is stored before the activity is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(WelcomeActivity.SP_KEY_LOGGED_IN, loggedIn).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry is WelcomeActivity, so the test starts the
        // activity the way the system would.
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The activity must both start MainActivity and finish itself, so it does not stay on the back
     * stack.
     */
    private static void assertStartedMain(WelcomeActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newUserSeesTheButtonsFadeIn() {
        WelcomeActivity activity = launch(false);
        View buttons = activity.findViewById(R.id.layout_buttons);
        assertEquals(0f, buttons.getAlpha(), 0f);
        // 3100 ms covers a 1000 ms wait plus the fade; by then the buttons are fully opaque and
        // MainActivity was never started.
        idle(1000 + 2100);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1f, buttons.getAlpha(), 0f);
    }

    @Test
    public void loggedInUserGoesOnToMainAfterASecond() {
        WelcomeActivity activity = launch(true);
        // Nothing has started by 900 ms, but MainActivity has started by 1000 ms, which places the
        // forward delay after 900 ms and at most 1000 ms.
        idle(900);
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(100);
        assertStartedMain(activity);
    }

    @Test
    public void logInStoresTheFlagAndOpensMain() {
        WelcomeActivity activity = launch(false);
        activity.findViewById(R.id.view_login).performClick();
        assertTrue(activity.hasLoggedIn());
        assertStartedMain(activity);
    }

    /**
     * Register also sets the flag, but it opens register_url in a browser through a VIEW intent.
     */
    @Test
    public void registerStoresTheFlagAndOpensTheSiteInTheBrowser() {
        WelcomeActivity activity = launch(false);
        activity.findViewById(R.id.view_register).performClick();
        assertTrue(activity.hasLoggedIn());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(activity.getString(R.string.register_url), started.getDataString());
    }
}
