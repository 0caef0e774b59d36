/*
 * Application subclass that logs its package at start and, each time the app config is refreshed,
 * initialises the shared AdController once with the manifest meta-data. A failed lookup yields
 * null, and init receives that null.
 */
package com.zenvira.whitenoise.library;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;

import ads.AdController;

public class WhiteNoiseCoreApp extends CoreApp {
    private static final String TAG = "WhiteNoiseCoreApp";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Starting " + getPackageName());
    }

    /**
     * Inits the ad controller with the app's ad config, the application's manifest meta-data,
     * when it is not initialized yet.
     */
    protected synchronized void onAppConfigRefreshed() {
        AdController ads = AppContext.getAdController();
        // The isInitialized check turns later refreshes into no-ops, and a null controller is
        // skipped.
        if (ads != null && !ads.isInitialized()) {
            ads.init(this, getAppConfig());
        }
    }

    private Bundle getAppConfig() {
        try {
            return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to read the app config: " + e.getMessage());
            return null;
        }
    }
}
