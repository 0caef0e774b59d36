// Stands in for Firebase Remote Config: values come from files/remote_config.properties.
package com.zenvira.library.firebase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * One shared instance holds the application context; each openRemoteConfig clears the values and
 * reloads the file, leaving none if reading fails; init does nothing.
 */
public class RemoteConfigHelper {
    public interface OpenCallback { void onOpened(boolean activatedFetched); }

    private static final String FILE_NAME = "remote_config.properties";

    private static RemoteConfigHelper instance;

    private final Context context;
    private final Properties values = new Properties();

    private RemoteConfigHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RemoteConfigHelper sharedInstance(Context context) {
        if (instance == null) {
            instance = new RemoteConfigHelper(context);
        }
        return instance;
    }

    public void init(boolean developerMode) { }

    /** Reads the values file on a later main-looper turn, then calls back (true when the file was read). */
    public void openRemoteConfig(OpenCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onOpened(load()));
    }

    private synchronized boolean load() {
        File file = new File(context.getFilesDir(), FILE_NAME);
        values.clear();
        try (InputStream in = new FileInputStream(file)) {
            values.load(in);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public synchronized int intForKey(String key, int defaultValue) {
        try {
            // Missing keys parse as empty text, so they fall back to defaultValue.
            return Integer.parseInt(values.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public synchronized String stringForKey(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    public synchronized boolean boolForKey(String key, boolean defaultValue) {
        String value = values.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
