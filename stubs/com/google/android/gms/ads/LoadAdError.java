// Stand-in for the ads SDK's LoadAdError, for running the app without the ads SDK: the error
// given when an ad could not be loaded.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
