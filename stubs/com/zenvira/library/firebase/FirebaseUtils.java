// Stands in for the Firebase setup helper.
package com.zenvira.library.firebase;

import android.content.Context;

import com.zenvira.library.Log;

/**
 * Only logs both flags; nothing is set up.
 */
public class FirebaseUtils {
    public static void init(Context context, boolean analyticsEnabled, boolean crashlyticsEnabled) {
        Log.i("FirebaseUtils", "Firebase initialized, analytics: " + analyticsEnabled + " crashlytics: " + crashlyticsEnabled);
    }
}
