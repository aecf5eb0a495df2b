// Stand-in for the consent SDK's ConsentInformation, for running the app without the consent
// SDK: the consent info update always succeeds (reported on the main thread) and, once it has,
// ads may be requested. That fact is kept in the app's own SharedPreferences file
// "ump_stand_in", so every ConsentInformation of the app sees it.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private static final String PREFS = "ump_stand_in";
    private static final String KEY_UPDATED = "consent_info_updated";

    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            prefs.edit().putBoolean(KEY_UPDATED, true).apply();
            if (onSuccess != null) {
                onSuccess.onConsentInfoUpdateSuccess();
            }
        });
    }

    /** False until a consent info update has succeeded. */
    public boolean canRequestAds() {
        return prefs.getBoolean(KEY_UPDATED, false);
    }
}
