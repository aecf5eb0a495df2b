// Stand-in for the ads SDK's FullScreenContentCallback, for running the app without the ads
// SDK: events of a full-screen ad being shown; override the ones wanted.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
