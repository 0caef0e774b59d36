// Stands in for the Meta Audience Network wrapper.
package facebook;

import com.zenvira.library.Log;

public class FacebookHelper {
    public static void init() {
        Log.i("FacebookHelper", "Audience Network initialized.");
    }

    public static String getVersion() { return "stand-in"; }
}
