// Stand-in for the Google Mobile Ads SDK (an ad service, not on Maven Central): a rewarded interstitial
// ad. It shows once, is paid for, rewards, and is closed; a second show fails.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.rewarded.RewardItem;

public final class RewardedInterstitialAd {
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    private RewardedInterstitialAd(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedInterstitialAdLoadCallback callback) {
        StandInAds.load(adUnitId, info -> callback.onRewardedInterstitialAdLoaded(new RewardedInterstitialAd(info)),
                callback::onRewardedInterstitialAdFailedToLoad);
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        boolean shownBefore = shown;
        shown = true;
        // Both listeners are called without a null check, so showing before
        // setFullScreenContentCallback and setOnPaidEventListener throws; in the Google Mobile Ads
        // SDK both are optional.
        StandInAds.post(() -> {
            if (shownBefore) {
                fullScreenContentCallback.onAdFailedToShowFullScreenContent(StandInAds.alreadyShown());
                return;
            }
            fullScreenContentCallback.onAdShowedFullScreenContent();
            // The value and reward are fixed here rather than taken from the served ad.
            onPaidEventListener.onPaidEvent(new AdValue(AdValue.PrecisionType.ESTIMATED, "USD", 1500));
            rewardListener.onUserEarnedReward(new RewardItem("reward", 1));
            fullScreenContentCallback.onAdDismissedFullScreenContent();
        });
    }
}
