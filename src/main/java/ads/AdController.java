/*
 * Declares the ad lifecycle an activity drives: init with the app config, pause and resume with
 * the activity, privacy consent forms, and showing, reloading and removing the banner.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

public interface AdController {
    void init(Context context, Bundle appConfig);
    void refreshConfig();
    void onPause();
    void onResume();
    boolean isInitialized();
    boolean isPrivacyOptionsRequired();
    void showPrivacyForm();
    void showPrivacyOptions(Activity activity);
    void setBannerEnabled(boolean enabled);
    void reloadBanner();
    void removeBannerFromParent();
    void showBanner(ViewGroup container, int containerId);
}
