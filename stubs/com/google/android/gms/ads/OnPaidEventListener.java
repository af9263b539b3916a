// Stand-in for the Google Mobile Ads SDK (an ad service, not on Maven Central): told the value of a shown ad.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
