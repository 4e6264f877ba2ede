/*
 * Acts as a splash screen that opens the main page directly for a user already marked as logged in
 * and otherwise fades in the login and register buttons. The check runs one second after each
 * resume and is cancelled on pause. The logged-in flag lives in the default shared preferences
 * under one key and is written when either button is pressed.
 */
package com.ralranor.magellan;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class WelcomeActivity extends AppCompatActivity {
    /**
     * Key in the default shared preferences; when it is absent, hasLoggedIn treats the user as
     * logged out.
     */
    public static final String SP_KEY_LOGGED_IN = "logged_in";

    private View mButtonLayout;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        mButtonLayout = findViewById(R.id.layout_buttons);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh handler on each resume, so onPause can cancel all of its pending work in one
        // call.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasLoggedIn()) {
                    openMainActivity();
                } else {
                    showButtonLayout();
                }
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the one-second check from opening the main page or running the fade after the
        // screen is left.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the welcome screen from the back stack, so Back from the main page
        // does not return here.
        finish();
    }

    public void showButtonLayout() {
        // Fades the buttons from fully transparent to opaque over two seconds.
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(mButtonLayout, View.ALPHA, 0.0f, 1.0f);
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        alphaAnimation.setDuration(2000);
        alphaAnimation.start();
    }

    public boolean hasLoggedIn() {
        SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(this);
        return store.getBoolean(SP_KEY_LOGGED_IN, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(this);
        store.edit().putBoolean(SP_KEY_LOGGED_IN, loggedIn).apply();
    }

    public void onButtonClicked(View view) {
        int viewId = view.getId();
        // Written before the id check, so both buttons mark the user as logged in, and later
        // resumes go straight to the main page.
        setLoggedIn(true);
        if (viewId == R.id.view_login) {
            openMainActivity();
        } else if (viewId == R.id.view_register) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.register_url)));
            startActivity(browserIntent);
        }
    }
}
