// Stands in for the analytics helper: each event is written through Log.
package com.zenvira.library.helpers;

import android.os.Bundle;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

public class TMAnalytics {
    public static void logEvent(String name, Bundle args) {
        Log.i("TMAnalytics", name + " " + Utils.bundleToString(args));
    }
}
