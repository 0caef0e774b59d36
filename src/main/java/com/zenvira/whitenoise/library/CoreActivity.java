/*
 * The base activity that ties each screen to the shared ad controller and to WhiteNoiseEngine's
 * app notifications. It listens for notifications while it exists, shows the banner and resumes
 * ads on resume, and pauses ads before the activity itself pauses.
 */
package com.zenvira.whitenoise.library;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zenvira.library.helpers.AppContext;

import ads.AdController;

public class CoreActivity extends FragmentActivity implements WhiteNoiseEngine.AppListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdController ads = AppContext.getAdController();
        if (ads != null && !ads.isInitialized()) {
            // The first banner is built from the app's ad config; remote values arrive later.
            ((WhiteNoiseCoreApp) getApplication()).onAppConfigRefreshed();
        }
        // Removed in onDestroy, so the engine never keeps destroyed activities as listeners.
        WhiteNoiseEngine.sharedInstance(this).addAppListener(this);
    }

    @Override
    protected void onDestroy() {
        WhiteNoiseEngine.sharedInstance(this).removeAppListener(this);
        super.onDestroy();
    }

    @Override
    public void onAppNotification(String name, Bundle args) {
        if ("REFRESH_VIEWS".equals(name)) {
            // Notifications may arrive off the UI thread, so refreshView is moved onto it.
            runOnUiThread(this::refreshView);
        }
    }

    public void refreshView() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdController ads = AppContext.getAdController();
        if (ads != null) {
            // The banner is attached to the activity's content root on every resume, before the
            // controller resumes.
            ads.showBanner((ViewGroup) findViewById(android.R.id.content), 0);
            ads.onResume();
        }
    }

    @Override
    protected void onPause() {
        AdController ads = AppContext.getAdController();
        if (ads != null) {
            // Paused before super.onPause, so the banner stops while the activity is still in
            // front.
            ads.onPause();
        }
        super.onPause();
    }
}
