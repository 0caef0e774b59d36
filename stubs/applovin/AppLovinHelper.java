// Stands in for the AppLovin MAX SDK wrapper: marks init, fills a banner with a plain placeholder when its ad unit id is set.
package applovin;

import admob.AdMobHelper;

import android.content.Context;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;

public class AppLovinHelper {
    private static final String TAG = "AppLovinHelper";

    public interface InitCallback { void onInitialized(); }

    private static boolean initialized;

    public static void init(Context context, boolean autoConsent, InitCallback callback) {
        initialized = true;
        Log.i(TAG, "AppLovin initialized, auto consent: " + autoConsent);
        callback.onInitialized();
    }

    public static boolean isInitialized() { return initialized; }

    /** MAX shows Google's privacy options form over the top activity. */
    public static void showPrivacyForm() {
        AdMobHelper.showPrivacyForm(AppContext.getTopActivity());
    }

    public static String getVersion() { return "stand-in"; }

    /** Answers on a later main-looper turn: a placeholder when the ad unit id is set, else an error. */
    public static void loadBanner(Context context, String adUnitId, AdMobHelper.BannerCallback callback) {
        AdMobHelper.loadPlaceholder(context, "MAX", adUnitId, callback);
    }
}
