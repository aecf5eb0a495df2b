// Stand-in for the ads SDK's AdListener, for running the app without the ads SDK: banner load
// events; override the ones wanted.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
