/*
 * Robolectric tests that build MainActivity afresh before each test and then call its
 * WebViewClient callbacks directly, instead of loading real pages. They move the main looper's
 * virtual clock with idle to check the loading cover, the white box's delayed appearance and error
 * handling. They also check how links are routed. External links must raise a confirmation dialog,
 * and followExternalLink hands that dialog to the button tests.
 */
package com.ralranor.magellan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The host differs from the internal host used below, so loading this URL should raise the
     * dialog.
     */
    private static final String EXTERNAL = "https://www.example.net/page";

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private View darkView;
    private View whiteBox;

    /**
     * Runs before each test, so the fields never carry views or dialogs from an earlier test.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        client = webView.getWebViewClient();
        darkView = activity.findViewById(R.id.dark_view);
        whiteBox = activity.findViewById(R.id.whiteRoundedView);
    }

    /**
     * Robolectric pauses the main looper, so delayed tasks run only when this advances virtual
     * time; idle(0) runs only tasks that are already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loadsTheSiteWithJavaScriptAndDomStorage() {
        assertEquals(activity.getString(R.string.initial_url), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
    }

    @Test
    public void coverShowsWhileAPageLoads() {
        String url = activity.getString(R.string.initial_url);
        client.onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, darkView.getVisibility());
        assertEquals(View.INVISIBLE, whiteBox.getVisibility());
        // The box is invisible just after the start and must be visible once 1300 ms have passed,
        // so its delay is at most that.
        idle(1300);
        assertEquals(View.VISIBLE, whiteBox.getVisibility());
        client.onPageFinished(webView, url);
        assertEquals(View.GONE, darkView.getVisibility());
        assertEquals(View.GONE, whiteBox.getVisibility());
    }

    @Test
    public void anErrorBeforeTheDelayDropsTheBox() {
        String url = activity.getString(R.string.initial_url);
        client.onPageStarted(webView, url, null);
        // The error arrives at 1000 ms, before the box's delay has passed; the second idle lets
        // any pending show task run, and the box must still end up gone.
        idle(1000);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
        idle(1000);
        assertEquals(View.GONE, darkView.getVisibility());
        assertEquals(View.GONE, whiteBox.getVisibility());
    }

    private AlertDialog followExternalLink() {
        // A true return means the WebView does not load the URL itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, EXTERNAL));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        return alert;
    }

    @Test
    public void internalLinksStayAndExternalOnesOpenInTheBrowserOnOk() {
        // The routing goes by host and not by substring: an external URL whose query names the
        // internal host must still be overridden.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pbm.example.org/plan"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.net/?to=pbm.example.org"));

        followExternalLink().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work posted by the click before the started activities are read.
        idle(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(EXTERNAL, started.getDataString());
    }

    @Test
    public void cancelOpensNothing() {
        followExternalLink().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
