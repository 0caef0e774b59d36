/*
 * Wraps one private SharedPreferences file with typed getters and setters. Instances come only
 * from the factories, and defaultStore opens the same file as Utils.getDefaultSharedPreferences.
 */
package com.zenvira.library.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvira.library.utils.Utils;

public class PreferenceStore {
    private final SharedPreferences prefs;

    private PreferenceStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static PreferenceStore defaultStore(Context context) {
        return withName(context, Utils.getPrefsName(context));
    }

    public static PreferenceStore withName(Context context, String name) {
        return new PreferenceStore(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    public void putFloat(String key, float value) {
        // apply writes to disk in the background, but reads on this store see the new value at
        // once.
        prefs.edit().putFloat(key, value).apply();
    }

    public boolean getBool(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBool(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
