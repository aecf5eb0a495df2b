// Stand-in for the consent SDK's ConsentForm, for running the app without the consent SDK:
// no form is ever needed here, so it only holds the listener type that
// UserMessagingPlatform.loadAndShowConsentFormIfRequired reports to.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        /** formError is null when there was no error. */
        void onConsentFormDismissed(FormError formError);
    }
}
