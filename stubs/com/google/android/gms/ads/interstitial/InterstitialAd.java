// Stand-in for the ads SDK's InterstitialAd, for running the app without the ads SDK: there is
// no ad network, so load hands back a ready ad, and show reports "showed" then "dismissed"
// through the FullScreenContentCallback. Everything is posted to the main thread; the callback
// is read when each event is delivered, so one set just after show() still hears them.
// An ad shows once; showing it again reports a failure to show.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    private static final String DOMAIN = "com.google.android.gms.ads";
    private static final int ERROR_ALREADY_SHOWN = 1;
    private static final int ERROR_NO_ACTIVITY = 2;

    InterstitialAd() {
    }

    /** The result goes to callback later, on the main thread. */
    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        if (callback == null) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        if (context == null || request == null || adUnitId == null || adUnitId.isEmpty()) {
            LoadAdError error = new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "Missing context, ad unit id or request.", DOMAIN);
            main.post(() -> callback.onAdFailedToLoad(error));
            return;
        }
        InterstitialAd ad = new Local(main);
        main.post(() -> callback.onAdLoaded(ad));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    /** The only kind of interstitial here: nothing is drawn, only the events are reported. */
    private static final class Local extends InterstitialAd {
        private final Handler main;
        private FullScreenContentCallback callback;
        private boolean shown;

        Local(Handler main) {
            this.main = main;
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            if (shown) {
                failToShow(ERROR_ALREADY_SHOWN, "The ad has already been shown.");
                return;
            }
            if (activity == null) {
                failToShow(ERROR_NO_ACTIVITY, "No activity to show the ad in.");
                return;
            }
            shown = true;
            main.post(() -> {
                FullScreenContentCallback c = callback;
                if (c != null) {
                    c.onAdShowedFullScreenContent();
                }
            });
            main.post(() -> {
                FullScreenContentCallback c = callback;
                if (c != null) {
                    c.onAdDismissedFullScreenContent();
                }
            });
        }

        private void failToShow(int code, String message) {
            AdError error = new AdError(code, message, DOMAIN);
            main.post(() -> {
                FullScreenContentCallback c = callback;
                if (c != null) {
                    c.onAdFailedToShowFullScreenContent(error);
                }
            });
        }
    }
}
