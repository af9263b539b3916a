// Stand-in for the Google Mobile Ads SDK (an ad service, not on Maven Central): told when it is initialized.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
