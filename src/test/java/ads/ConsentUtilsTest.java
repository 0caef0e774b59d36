/*
 * Robolectric tests of `ConsentUtils`, the static helper that updates consent information and
 * shows the consent form, the consent dialog and the privacy options. JUnit builds a fresh
 * activity and results list for each test. Callbacks append integer codes to `results`, and the
 * tests compare the exact sequence. `setEea` switches the stored debug flag that makes consent
 * required, and `tearDown` clears static state between tests.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.whitenoise.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentUtilsTest {
    private final ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
    private final Activity activity = screen.get();
    /**
     * Collects every code the callbacks report, in call order.
     */
    private final List<Integer> results = new ArrayList<>();

    private void setEea() {
        PreferenceStore.defaultStore(activity).putBool("service_consent_debug", true);
    }

    private static long logs(String text) {
        return ShadowLog.getLogs().stream().filter(item -> item.msg.contains(text)).count();
    }

    private static void click(int button) {
        // The looper is idled after the click, so callbacks posted by the button run before the
        // next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void consentUpdateCallsBackOnSuccessAndFailure() {
        // The first update runs on a live activity; the second runs after the activity is
        // destroyed. Each still calls back once, giving 2 results, and only the second logs the
        // failure.
        ConsentUtils.requestConsentUpdate(activity, () -> results.add(1));
        screen.pause().stop().destroy();
        ConsentUtils.requestConsentUpdate(activity, () -> results.add(1));
        assertEquals(2, results.size());
        assertEquals(1, logs("Failed to get consent info update"));
    }

    @Test
    public void consentFormReportsOneAfterFormAndTwoOnError() {
        setEea();
        // Shown before any update, so it reports 2, the error code.
        ConsentUtils.showConsentForm(activity, results::add);
        ConsentUtils.requestConsentUpdate(activity, null);
        assertFalse(ConsentUtils.canRequestAds(activity));
        // After the update with the flag set, ads are blocked until the positive button is
        // clicked. The click reports 1, and the third call adds another 1 without any click,
        // giving 2, 1, 1.
        ConsentUtils.showConsentForm(activity, results::add);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ConsentUtils.canRequestAds(activity));
        ConsentUtils.showConsentForm(activity, results::add);
        assertEquals(List.of(2, 1, 1), results);
    }

    @Test
    public void consentDialogReportsChoiceOnce() {
        // An application context is refused: one log line, and nothing is added to `results`.
        ConsentUtils.showConsentDialog(activity.getApplication(), results::add);
        assertEquals(1, logs("must be shown from an Activity"));
        ConsentUtils.showConsentDialog(activity, results::add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A second request while the dialog is open reuses the same dialog, so one click yields
        // one result.
        ConsentUtils.showConsentDialog(activity, results::add);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        click(DialogInterface.BUTTON_POSITIVE);
        // Positive reports 1 and negative 0, and the stored `ads_max_consent_shown` flag is set.
        ConsentUtils.showConsentDialog(activity, results::add);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(1, 0), results);
        assertTrue(PreferenceStore.defaultStore(activity).getBool("ads_max_consent_shown", false));

        // A dialog left open when its activity is destroyed does not block the next one
        ConsentUtils.showConsentDialog(activity, results::add);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        screen.pause().stop().destroy();
        // A dialog left open on a destroyed activity doesn't block a new activity from getting its
        // own dialog. That dialog reports its own 1, making 1, 0, 1.
        ConsentUtils.showConsentDialog(Robolectric.setupActivity(Activity.class), results::add);
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(1, 0, 1), results);
    }

    @Test
    public void privacyOptionsShowOnlyWhenRequired() {
        // Without the flag, options aren't required and ads may be requested, so showing the
        // options only logs an error.
        ConsentUtils.requestConsentUpdate(activity, null);
        assertFalse(ConsentUtils.isPrivacyOptionsRequired(activity));
        assertTrue(ConsentUtils.canRequestAds(activity));
        ConsentUtils.showPrivacyOptionsForm(activity);
        assertEquals(1, logs("Error showing privacy options"));

        setEea();
        ConsentUtils.requestConsentUpdate(activity, null);
        // With the flag, the same update makes options required, and the form shows as a dialog.
        assertTrue(ConsentUtils.isPrivacyOptionsRequired(activity));
        ConsentUtils.showPrivacyOptionsForm(activity);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }
}
