/*
 * Lazily creates one shared instance under the class lock. The passed context is not stored, and
 * the day, event and activity settings live only in memory.
 */
package com.zenvira.library;

import android.content.Context;

/**
 * Keeps the settings of the app rating prompt.
 */
public class AppRater {
    private static AppRater instance;

    private int daysRequired;
    private int eventsRequired;
    private boolean useRatingActivity;

    public static synchronized AppRater sharedInstance(Context context) {
        if (instance == null) {
            instance = new AppRater();
        }
        return instance;
    }

    public void setDaysRequired(int days) {
        daysRequired = days;
    }

    public void setEventsRequired(int events) {
        eventsRequired = events;
    }

    public void setUseRatingActivity(boolean use) {
        useRatingActivity = use;
    }
}
