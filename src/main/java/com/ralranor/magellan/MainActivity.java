/*
 * Hosts the app's main page in a WebView and covers page loads with a loading overlay. The
 * WebClient keeps loads on the listed hosts inside the WebView and asks before handing any other
 * URL to an outside app. It also drives the overlay: the dark view shows as soon as a page starts,
 * and a delayed message through the shared handler adds the white box and spinning pill only if
 * loading is still running 1300 ms later.
 */
package com.ralranor.magellan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared with WebClient, which posts and cancels the delayed message that reveals the white
     * box.
     */
    protected Handler handler;

    protected View darkView;
    protected RelativeLayout whiteBoxView;
    protected ImageView pillView;
    protected WebView webView;

    /**
     * Built once the pill has been measured, so it stays null until the first draw; the handler
     * reattaches it whenever the white box is shown.
     */
    protected RotateAnimation animation;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        darkView = findViewById(R.id.dark_view);
        whiteBoxView = findViewById(R.id.whiteRoundedView);
        pillView = findViewById(R.id.pillView);

        /**
         * setup a listener to wait for measures of the pill view and setup animation
         */
        pillView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        // Removed first so the animation is built only once, even though pre-draw
                        // fires before every frame.
                        pillView.getViewTreeObserver().removeOnPreDrawListener(this);
                        int pillHeight = pillView.getMeasuredHeight();
                        int pillWidth = pillView.getMeasuredWidth();
                        // Spins from 0 to 355 degrees around the pill's centre in pixels; for
                        // example, a 48 by 48 pill pivots at (24, 24).
                        animation = new RotateAnimation(0, 355, pillWidth / 2, pillHeight / 2);
                        animation.setInterpolator(new LinearInterpolator());
                        animation.setRepeatCount(Animation.INFINITE);
                        animation.setDuration(900);
                        pillView.startAnimation(animation);
                        // Returning true lets the current frame draw.
                        return true;
                    }
                }
        );

        darkView.setVisibility(View.INVISIBLE);
        whiteBoxView.setVisibility(View.INVISIBLE);

        // Only message 1 changes anything: it shows the white box and restores the pill animation
        // that a finished or failed load had cleared.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 1) {
                    whiteBoxView.setVisibility(View.VISIBLE);
                    pillView.setAnimation(animation);
                }
            }
        };
        handler.sendEmptyMessageDelayed(0, 1800);

        webView = findViewById(R.id.webview);

        // enable Javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);

        // load the default URL
        webView.loadUrl(getString(R.string.initial_url));

        // Internal links, the overlay and error handling all come from this client.
        webView.setWebViewClient(new WebClient());
    }

    private class WebClient extends WebViewClient {
        /**
         * Exact host names; a URL counts as internal only if its host equals one of these.
         */
        private List<String> mInternalDomains = new ArrayList<>();

        public WebClient() {
            mInternalDomains.add(Uri.parse(getString(R.string.initial_url)).getHost());
            mInternalDomains.add(getString(R.string.domain1));
            mInternalDomains.add(getString(R.string.domain2));
            mInternalDomains.add(getString(R.string.magellan_pbm_string));
        }

        /***
         * this method handles all external links clicked on the webview
         *     if it's an external link, shows an alert to let user choose whether to follow it
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // Returning true stops the WebView from loading the URL itself; false lets internal
            // links load in place.
            boolean isExternal = false;
            final Context context = view.getContext();

            if (!isInternalDomain(url)) {
                // yes, it's an external link, do something about it
                AlertDialog.Builder alBuilder = new AlertDialog.Builder(context);
                alBuilder.setTitle(context.getString(R.string.alert_title));
                alBuilder.setMessage(context.getString(R.string.alert_content));
                alBuilder.setPositiveButton(context.getString(R.string.alert_ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only if the user confirms; the outside app gets the original URL
                        // unchanged.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            context.startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            // no app can open it: stay on the page
                        }
                    }
                });
                alBuilder.setNegativeButton(context.getString(R.string.alert_cancel_button), null);
                alBuilder.show();
                // Set regardless of the user's choice, so an external URL never loads inside the
                // WebView.
                isExternal = true;
            }

            return isExternal;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The dark view shows at once; the white box waits 1300 ms so that quick loads only
            // flash the dark layer.
            darkView.setVisibility(View.VISIBLE);
            handler.sendEmptyMessageDelayed(1, 1300);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pillView.setAnimation(null);
            darkView.setVisibility(View.GONE);
            whiteBoxView.setVisibility(View.GONE);
            // Cancels a pending reveal, so a page that finishes within 1300 ms never shows the
            // white box.
            handler.removeMessages(1);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            pillView.setAnimation(null);
            darkView.setVisibility(View.GONE);
            whiteBoxView.setVisibility(View.GONE);
            // Handled like a finished load, so the overlay does not stay up after a failure.
            handler.removeMessages(1);
        }

        public boolean isInternalDomain(String url) {
            boolean result = false;
            // A URL without a host, such as a mailto link, gives null here; equals(null) is false,
            // so it counts as external.
            String host = Uri.parse(url).getHost();
            for (String domain : mInternalDomains) {
                if (domain.equals(host)) {
                    result = true;
                    break;
                }
            }

            return result;
        }
    }
}
