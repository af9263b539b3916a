// Stand-in for the Google Mobile Ads SDK (an ad service, not on Maven Central): AdMob's own adapter,
// the key of its network extras and the network that every stand-in ad comes from.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
