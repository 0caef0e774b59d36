/*
 * Writes boolean settings by key into the app's default preferences file.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;

import com.zenvira.library.settings.PreferenceStore;

/**
 * The app's settings, kept in its default SharedPreferences.
 */
public class AppSettings {
    private final PreferenceStore store;

    public AppSettings(Context context) {
        // The same file that Utils.getDefaultSharedPreferences opens.
        store = PreferenceStore.defaultStore(context);
    }

    public void setBooleanForKey(String key, boolean value) {
        store.putBool(key, value);
    }
}
