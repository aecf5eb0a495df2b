// Stand-in for the ads SDK's OnInitializationCompleteListener, for running the app without the
// ads SDK: told once MobileAds.initialize has finished.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
