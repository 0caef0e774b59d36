/*
 * Static holders for the application, the top activity and the ad controller. They are set by app
 * code and read from anywhere, and each getter returns null until its setter has run.
 */
package com.zenvira.library.helpers;

import android.app.Activity;
import android.app.Application;

import ads.AdController;

import java.lang.ref.WeakReference;

/**
 * Holds the application, its top activity and its ad controller.
 */
public class AppContext {
    private static Application app;
    /**
     * Weak, so holding the top activity never keeps a finished one alive, and getTopActivity
     * returns null once it is collected.
     */
    private static WeakReference<Activity> topActivity = new WeakReference<>(null);
    private static AdController adController;

    public static Application getApp() {
        return app;
    }

    public static void setApp(Application application) {
        app = application;
    }

    public static Activity getTopActivity() {
        return topActivity.get();
    }

    public static void setTopActivity(Activity activity) {
        topActivity = new WeakReference<>(activity);
    }

    public static AdController getAdController() {
        return adController;
    }

    public static void setAdController(AdController controller) {
        adController = controller;
    }
}
