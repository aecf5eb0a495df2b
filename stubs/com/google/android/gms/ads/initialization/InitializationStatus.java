// Stand-in for the ads SDK's InitializationStatus, for running the app without the ads SDK:
// the value handed to OnInitializationCompleteListener. The app only passes it along.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
