// Stands in for Google UMP: consent is required only under the EEA debug geography; the form is a plain dialog.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import consent.ConsentStrings;

public class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }

    private static Info info;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (info == null) {
            info = new Info();
        }
        return info;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        Info info = (Info) getConsentInformation(activity);
        if (!info.updated) {
            listener.onConsentFormDismissed(new FormError(1, "Consent info was never updated."));
        } else if (info.required && !info.formShown) {
            showForm(activity, listener);
        } else {
            listener.onConsentFormDismissed(null);
        }
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            showForm(activity, listener);
        } else {
            listener.onConsentFormDismissed(new FormError(2, "Privacy options are not required."));
        }
    }

    private static void showForm(Activity activity, OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(ConsentStrings.title)
                .setMessage(ConsentStrings.message)
                .setPositiveButton(ConsentStrings.positive, null)
                .setNegativeButton(ConsentStrings.negative, null)
                .setOnDismissListener(dialog -> {
                    info.formShown = true;
                    listener.onConsentFormDismissed(null);
                })
                .show();
    }

    private static class Info implements ConsentInformation {
        boolean updated;
        boolean required;
        boolean formShown;

        @Override
        public boolean canRequestAds() {
            return !required || formShown;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return !updated ? PrivacyOptionsRequirementStatus.UNKNOWN
                    : required ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
            if (activity.isFinishing() || activity.isDestroyed()) {
                failure.onConsentInfoUpdateFailure(new FormError(3, "The activity is not running."));
                return;
            }
            required = params.debugSettings != null
                    && params.debugSettings.geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
            updated = true;
            // Success is reported synchronously within this call; the real library reports it
            // later, after its network request.
            success.onConsentInfoUpdateSuccess();
        }
    }
}
