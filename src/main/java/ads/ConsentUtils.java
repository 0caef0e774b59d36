package ads;

import consent.ConsentStrings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.zenvira.library.Log;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;

import java.util.Locale;

/**
 * Static helpers only; never instantiated.
 */
public abstract class ConsentUtils {

    private static final String TAG = "ConsentUtils";

    /**
     * Set while the simple consent dialog is showing and cleared by its buttons, or replaced once
     * its activity is gone. This is the guard against showing it twice.
     */
    private static AlertDialog consentDialog;

    // Results: 0 = rejected, 1 = accepted, 2 = error
    public interface ConsentFormCallback {
        void onResult(int result);
    }

    public interface ConsentUpdateCallback {
        void onComplete();
    }

    /**
     * Checks whether ads may be requested according to the current consent information.
     * @param context any valid context
     * @return true if the app is allowed to request ads, also when the query fails
     */
    public static boolean canRequestAds(Context context) {
        try {
            ConsentInformation info = UserMessagingPlatform.getConsentInformation(context);
            return info.canRequestAds();
        }
        catch (Exception ex) {
            Log.exception(TAG, "Failed to query if ads can be requested:", ex);
            return true;
        }
    }

    private static ConsentRequestParameters buildConsentParams(Context context) {
        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
        try {
            PreferenceStore prefs = PreferenceStore.withName(context, Utils.getPrefsName(context));
            // Read from the named prefs store. When set, UMP treats the device as being in the EEA
            // so the consent flow can be tested.
            boolean testing = prefs.getBool("service_consent_debug", false);
            if(testing) {
                ConsentDebugSettings debug = new ConsentDebugSettings.Builder(context)
                        .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                        .build();
                builder.setConsentDebugSettings(debug);
            }
            return builder.build();
        }
        catch(Exception ex) {
            Log.e(TAG, "Failed to build consent request params:", ex);
            // Builds with whatever was set before the failure, at worst the defaults.
            return builder.build();
        }
    }

    public static boolean isPrivacyOptionsRequired(Context context) {
        try {
            ConsentInformation info = UserMessagingPlatform.getConsentInformation(context);
            return info.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        }
        catch(Exception ex) {
            Log.exception(TAG, "Failed to query if privacy options is required:", ex);
        }
        // Reached after a failed query, so the privacy entry is then treated as not required.
        return false;
    }

    // Requests the current consent information from Google UMP
    public static void requestConsentUpdate(Activity activity, ConsentUpdateCallback callback) {
        Log.d(TAG, "Consent: Requesting consent info update.");
        try {
            ConsentInformation info = UserMessagingPlatform.getConsentInformation(activity);
            ConsentRequestParameters params = buildConsentParams(activity);

            // Callback on any status, success or failure
            info.requestConsentInfoUpdate(activity, params,
                    () -> onConsentInfoUpdated(callback),
                    error -> onConsentInfoError(callback, error));

        } catch (Exception ex) {
            Log.exception(TAG, "Failed to refresh consent: ", ex);
            if(callback != null) {
                callback.onComplete();
            }
        }
    }

    private static void onConsentInfoUpdated(ConsentUpdateCallback callback) {
        Log.i(TAG, "Consent: Consent info update completed successfully.");
        if(callback != null) {
            callback.onComplete();
        }
    }

    private static void onConsentInfoError(ConsentUpdateCallback callback, FormError error) {
        Log.e(TAG, String.format("Consent: Failed to get consent info update: %s: %s", error.getErrorCode(), error.getMessage()));

        // Report completion even on error
        if(callback != null) {
            callback.onComplete();
        }
    }

    /**
     * This path reports 1 when the form finished or was not needed, and 2 on error; it never
     * reports 0.
     */
    public static void showConsentForm(Activity activity, ConsentFormCallback callback) {
        try {
            // Load and show the consent form if it is required
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                    error -> onConsentFormDismissed(callback, error));

        }catch (Exception ex) {
            Log.exception(TAG, "Failed to show consent dialog: ", ex);
            if(callback != null) {
                callback.onResult(2);
            }
        }
    }

    private static void onConsentFormDismissed(ConsentFormCallback callback, FormError error) {
        // UMP passes a null error both after a completed form and when no form was required.
        if (error != null) {
            Log.e(TAG, String.format(Locale.US, "Consent: Form dismissed with error: %d: %s", error.getErrorCode(), error.getMessage()));
            if(callback != null) {
                callback.onResult(2);
            }
        }
        else {
            Log.i(TAG, "Consent: Consent gathered successfully.");
            if(callback != null) {
                callback.onResult(1);
            }
        }
    }

    // Shows a simple consent dialog; requires an Activity context
    public static void showConsentDialog(Context context, ConsentFormCallback callback) {

        // Prevent this from being called more than once unless dismissed
        if(consentDialog != null) {
            // A call made while the dialog is open is ignored, and its callback is never invoked.
            // A dialog whose activity was destroyed with no button pressed is dropped instead.
            Activity owner = consentDialog.getOwnerActivity();
            if(!owner.isFinishing() && !owner.isDestroyed()) {
                return;
            }
        }

        // Only allow using this with activity context
        if(!(context instanceof Activity)) {
            Log.e(TAG, "ERROR: Consent Dialog must be shown from an Activity context.");
            return;
        }

        // Cannot be cancelled, so only the two buttons can close it and clear consentDialog.
        consentDialog = new AlertDialog.Builder(context)
                .setTitle(ConsentStrings.title)
                .setMessage(ConsentStrings.message)
                .setPositiveButton(ConsentStrings.positive, (dialog, which) -> onConsentDialogPositive(context, callback, dialog, which))
                .setNegativeButton(ConsentStrings.negative, (dialog, which) -> onConsentDialogNegative(context, callback, dialog, which))
                .setCancelable(false)
                .create();
        consentDialog.setOwnerActivity((Activity) context);
        consentDialog.show();
    }

    private static void onConsentDialogPositive(Context context, ConsentFormCallback callback, DialogInterface dialog, int which) {
        // Remember that the consent dialog was shown
        PreferenceStore prefs = PreferenceStore.defaultStore(context);
        // Both buttons set this flag; it records that the dialog was shown, not which choice was
        // made.
        prefs.putBool("ads_max_consent_shown", true);

        // Update the results back to whoever requested the dialog be shown
        if(callback != null) {
            // The callback runs before dismiss, while the dialog is still showing.
            callback.onResult(1);
        }

        // Reset reference and dismiss the dialog
        dialog.dismiss();
        // Clearing the reference allows showConsentDialog to run again.
        consentDialog = null;
    }

    private static void onConsentDialogNegative(Context context, ConsentFormCallback callback, DialogInterface dialog, int which) {
        // Setting this indicates that the dialog has been shown to the user
        PreferenceStore prefs = PreferenceStore.defaultStore(context);
        prefs.putBool("ads_max_consent_shown", true);

        // Send results back to requestor and dismiss
        if(callback != null) {
            callback.onResult(0);
        }

        // Reset reference to dialog and cleanup
        dialog.dismiss();
        consentDialog = null;
    }

    // Lets the user modify consent choices
    public static void showPrivacyOptionsForm(Activity activity) {
        try {
            // Errors are only logged; the caller gets no result.
            UserMessagingPlatform.showPrivacyOptionsForm(activity, ConsentUtils::onPrivacyFormError);
        } catch (Exception ex) {
            Log.exception(TAG,"Failed to show privacy options:", ex);
        }
    }

    private static void onPrivacyFormError(FormError error) {
        if(error != null) {
            Log.e(TAG, "Consent: Error showing privacy options: " + error.getMessage());
        }
    }
}
