// Stands in for the AdMob SDK wrapper: marks init, fills a banner with a plain placeholder when its ad unit id is set.
package admob;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.ump.UserMessagingPlatform;
import com.zenvira.library.Log;

public class AdMobHelper {
    private static final String TAG = "AdMobHelper";

    public interface InitCallback { void onInitialized(); }

    /** Gets the placeholder banner, or null and an error message. */
    public interface BannerCallback { void onBannerResult(View banner, String error); }

    private static boolean initialized;

    public static void init(Context context, String adUnitId, boolean autoConsent, InitCallback callback) {
        initialized = true;
        Log.i(TAG, "AdMob initialized with ad unit: " + adUnitId + " auto consent: " + autoConsent);
        callback.onInitialized();
    }

    public static boolean isInitialized() { return initialized; }

    public static void showPrivacyForm(Activity activity) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> {
            if (error != null) {
                Log.e(TAG, "Privacy form: " + error.getMessage());
            }
        });
    }

    public static String getVersion() { return "stand-in"; }

    /** Answers on a later main-looper turn: a placeholder when the ad unit id is set, else an error. */
    public static void loadBanner(Context context, String adUnitId, BannerCallback callback) {
        loadPlaceholder(context, "AdMob", adUnitId, callback);
    }

    /** The placeholder banner of a network's stand-in, labelled with the network and ad unit id. */
    public static void loadPlaceholder(Context context, String network, String adUnitId, BannerCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onBannerResult(null, "No ad unit id.");
                return;
            }
            TextView banner = new TextView(context);
            banner.setText(network + " " + adUnitId);
            banner.setGravity(Gravity.CENTER);
            banner.setBackgroundColor(Color.LTGRAY);
            banner.setTextColor(Color.BLACK);
            callback.onBannerResult(banner, null);
        });
    }
}
