/*
 * Robolectric tests of the ad controller that `AppContext.getAdController` hands out. Each test
 * stores preferences or manifest metadata first, then writes a remote config file and waits for
 * initialization, then drives activities and the main looper. Results are checked through log
 * messages, container sizes, visibility and started intents. Because the controller and helpers
 * keep static state, `tearDown` clears it with `TestSupport.reset` after every test.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import admob.AdMobHelper;
import applovin.AppLovinHelper;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.TestSupport;
import com.zenvira.whitenoise.generator.MainActivity;
import com.zenvira.whitenoise.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdMediationControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every `put` here is followed by `commit` before `start`, so the values are on disk when the
     * controller initializes.
     */
    private final SharedPreferences.Editor prefs = Utils.getDefaultSharedPreferences(app).edit();

    /** Writes the remote values and waits until the app's remote config opens and inits the ads. */
    private AdController start(String remote) throws Exception {
        // Each line of `remote` is one `key=value` properties entry; the empty string some tests
        // pass writes an empty file.
        Files.write(new File(app.getFilesDir(), "remote_config.properties").toPath(), remote.getBytes());
        AdController ads = AppContext.getAdController();
        // `await` idles the main looper up to 500 times with 20 ms pauses, failing after about ten
        // seconds if initialization never finishes.
        TestSupport.await(ads::isInitialized);
        return ads;
    }

    private static long logs(String text) {
        // Counts entries whose message contains the text, across all tags, so expected numbers are
        // totals since the test began.
        return ShadowLog.getLogs().stream().filter(item -> item.msg.contains(text)).count();
    }

    private static void idle(long millis) {
        // Advances the main looper clock by `millis`, running every task that becomes due within
        // that span.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void initPicksServiceMenuThenRemoteMediation() throws Exception {
        // The service-menu choice is stored before start, so initialization picks the
        // `AdMobHelper` path even though the remote value asks for max.
        prefs.putString("service_banner_mediation", "admob").commit();
        AdController ads = start("ads_mediation=max\n");
        assertTrue(AdMobHelper.isInitialized());
        assertFalse(AppLovinHelper.isInitialized());

        prefs.remove("service_banner_mediation").commit();
        // Once the stored choice is removed, `refreshConfig` lets the remote value apply, and the
        // test expects exactly one `AppLovin initialized` log line.
        ads.refreshConfig();
        assertEquals(1, logs("AppLovin initialized"));
        // An inflated fragment layout with no parent serves as the container. At xhdpi one dp is
        // two pixels, so the expected 100 px is 50 dp.
        ads.showBanner((ViewGroup) View.inflate(app, R.layout.generator_tone_fragment, null), 0);
        assertEquals(100, ((AdMediationController) ads).getBannerView().getLayoutParams().height);
    }

    @Test
    public void bannerShowsInTopContainerSizedToTheAd() throws Exception {
        start("ads_position=top\n");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup top = activity.findViewById(R.id.adContainerTop);
        // The wait needs both conditions, since the container's minimum height is set only after
        // the banner has loaded.
        TestSupport.await(() -> logs("ad_banner_loaded") == 1 && top.getMinimumHeight() > 0);
        BannerAdView banner = (BannerAdView) top.getChildAt(0);
        assertEquals(View.VISIBLE, top.getVisibility());
        // The top container takes its minimum height from the ad request's pixel height, so the
        // two must match exactly.
        assertEquals(banner.getAdRequestHeightPixels(), top.getMinimumHeight());
    }

    @Test
    public void failedBannerShowsDefaultBannerOpeningUpgradeUrl() throws Exception {
        // The first screen builds its banner from the manifest's config, before the remote config opens.
        Bundle appConfig = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // The first screen reads this metadata, and an empty banner id is what this test relies on
        // to see `ad_banner_failed`.
        appConfig.putString("admob_banner_id", "");
        appConfig.putString("banner_type", "medium_rectangle");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdController ads = AppContext.getAdController();
        ViewGroup bottom = activity.findViewById(R.id.adContainerBottom);
        TestSupport.await(() -> logs("ad_banner_failed") == 1);
        // The test runs without a density qualifier and expects 250 px for the `medium_rectangle`
        // type.
        assertEquals(250, bottom.getMinimumHeight());
        // The default banner's image is the first child of the container's first child.
        View image = ((ViewGroup) bottom.getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, image.getVisibility());

        // Clicking logs `ad_default_clicked` once and starts an `ACTION_VIEW` intent whose data is
        // the store details URI for the generator package.
        image.performClick();
        assertEquals(1, logs("ad_default_clicked"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.zenvira.whitenoise.generator", intent.getDataString());
        // Disabling banners hides the default image rather than removing it.
        ads.setBannerEnabled(false);
        assertEquals(View.GONE, image.getVisibility());
    }

    @Test
    public void adsMaxPausesBannerUntilResumeAndReloadClears() throws Exception {
        // With `ads_max=2`, three refresh periods after the first load add only one more load, for
        // a total of 2.
        AdController ads = start("ads_max=2\n");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.await(() -> logs("ad_banner_loaded") == 1);
        idle(3 * BannerAdView.REFRESH_MILLIS);
        assertEquals(2, logs("ad_banner_loaded"));
        // A pause and resume lifts the cap, so one more refresh period brings the count to 3.
        screen.pause().resume();
        idle(BannerAdView.REFRESH_MILLIS);
        assertEquals(3, logs("ad_banner_loaded"));

        BannerAdView banner = (BannerAdView) ((AdMediationController) ads).getBannerView();
        // `reloadBanner` clears the loaded state at once, and the banner is loaded again within
        // 2000 ms of looper time.
        ads.reloadBanner();
        assertFalse(banner.isLoaded());
        idle(2000);
        assertTrue(banner.isLoaded());
        // `removeBannerFromParent` detaches the banner view, leaving its parent null.
        ads.removeBannerFromParent();
        assertNull(banner.getParent());
    }

    @Test
    public void amazonSwitchesAdUnitIdsAndBack() throws Exception {
        // The stored flag makes the first banner log the `generator-amazon-banner` unit name.
        prefs.putBoolean("service_banner_amazon", true).commit();
        AdController ads = start("");
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.await(() -> logs("name=generator-amazon-banner") == 1);

        prefs.putBoolean("service_banner_amazon", false).commit();
        // Switching back needs both `refreshConfig` and `reloadBanner` before the plain
        // `generator-banner` name is logged.
        ads.refreshConfig();
        ads.reloadBanner();
        idle(2000);
        assertEquals(1, logs("name=generator-banner"));
    }

    @Test
    public void privacyCallsReachConsent() throws Exception {
        // This is the same key `ConsentUtilsTest.setEea` writes; it makes privacy options required
        // once a consent update has run.
        prefs.putBoolean("service_consent_debug", true).commit();
        AdController ads = start("");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(ads.isPrivacyOptionsRequired());
        // The controller's answer changes only after `ConsentUtils.requestConsentUpdate`, even
        // with a null callback.
        ConsentUtils.requestConsentUpdate(activity, null);
        assertTrue(ads.isPrivacyOptionsRequired());

        ads.showPrivacyForm();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // The first dialog is dismissed, so the second `isShowing` check sees only the dialog
        // opened by `showPrivacyOptions`.
        form.dismiss();
        ads.showPrivacyOptions(activity);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }
}
