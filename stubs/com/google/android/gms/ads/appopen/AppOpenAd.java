// Stand-in for the Google Mobile Ads SDK (an ad service, not on Maven Central): an app-open ad. It shows
// once, watched to the end and closed; a second show fails.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;

public final class AppOpenAd {
    private final ResponseInfo responseInfo;
    private boolean shown;

    private AppOpenAd(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        StandInAds.load(adUnitId, info -> callback.onAppOpenAdLoaded(new AppOpenAd(info)), callback::onAppOpenAdFailedToLoad);
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * Nothing is drawn: showed and dismissed come together, while the Google Mobile Ads SDK keeps
     * the ad up until the user closes it.
     */
    public void show(Activity activity, FullScreenContentCallback callback) {
        boolean shownBefore = shown;
        shown = true;
        StandInAds.post(() -> {
            if (shownBefore) {
                callback.onAdFailedToShowFullScreenContent(StandInAds.alreadyShown());
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        });
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAppOpenAdLoaded(AppOpenAd appOpenAd) {
        }

        public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
