/*
 * Builds a new `AppSettings` from the given context on every call, caching nothing.
 */
package common;

import android.content.Context;

import com.zenvira.whitenoise.library.AppSettings;

public class AppSettingsProvider {
    public static AppSettings getSettings(Context context) {
        return new AppSettings(context);
    }
}
