/*
 * One static forwarding call to `AppContext.setTopActivity`, adding no null check or state of its
 * own.
 */
package startup;

import android.app.Activity;

import com.zenvira.library.helpers.AppContext;

/**
 * Makes the starting activity AppContext's top activity.
 */
public class ActivityStartup {
    public static void prepare(Activity activity) {
        AppContext.setTopActivity(activity);
    }
}
