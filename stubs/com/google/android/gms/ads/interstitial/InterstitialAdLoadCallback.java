// Stand-in for the ads SDK's InterstitialAdLoadCallback, for running the app without the ads
// SDK: told whether InterstitialAd.load produced an ad.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
