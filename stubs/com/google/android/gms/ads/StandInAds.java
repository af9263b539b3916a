// Stand-in for the Google Mobile Ads SDK (an ad service, not on Maven Central): how the stand-in answers.
// Answers come on the main looper, never inside the call: an ad unit id of AdMob's form
// ca-app-pub-<digits>/<digits> loads an ad served by AdMob's adapter; any other fails as an
// invalid request.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import com.google.ads.mediation.admob.AdMobAdapter;
import java.util.function.Consumer;

public final class StandInAds {
    private StandInAds() {
    }

    public static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static void load(String adUnitId, Consumer<ResponseInfo> onLoaded, Consumer<LoadAdError> onFailed) {
        if (adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+")) {
            ResponseInfo responseInfo = new ResponseInfo(AdMobAdapter.class.getName());
            post(() -> onLoaded.accept(responseInfo));
        } else {
            post(() -> onFailed.accept(new LoadAdError(1, "Invalid ad unit id: " + adUnitId, "com.google.android.gms.ads")));
        }
    }

    public static AdError alreadyShown() {
        return new AdError(3, "The ad has already been shown.", "com.google.android.gms.ads");
    }
}
