/*
 * Receives the result of an app open ad load and applies it to the owner reached through the
 * runnable. On success it stores the ad, the load time and a mediation network name on the owner.
 * It then marks the status Cached under the owner's lock, reports readiness and shows the ad if
 * the owner is not already showing one and its loading wait has not timed out. On failure it marks
 * the status NotCached, reports not ready and closes any loading screen. While the app is in the
 * foreground it also schedules one caching retry after 30 seconds.
 */
package com.privotec.ttplugins.tt_plugins_openads

import android.util.Log
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.CachingAdStatus
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import java.util.Date
import java.util.Timer
import java.util.TimerTask

internal class CacheAdLoadCallback(private var runnable: CacheAdRunnable) : AppOpenAd.AppOpenAdLoadCallback() {

    override fun onAppOpenAdLoaded(appOpenAd: AppOpenAd) {
        /** Called when an app open ad has loaded.  */

        runnable.owner.mAppOpenAd = appOpenAd
        // The owner's availability check compares against this epoch timestamp and treats the ad
        // as stale four hours after it.
        runnable.owner.loadTime = Date().time

        val adNetworkClassName = appOpenAd.responseInfo?.mediationAdapterClassName
        runnable.owner.mAdNetwork = TTPUtils.convertAdMobMedName(adNetworkClassName)

        Log.d(TTPOpenAdsImpl.TAG, ": onAppOpenAdLoaded:adNetwork=" + runnable.owner.mAdNetwork)
        TTPBreadCrumbs.writeBreadCrumb("TTPOpenAdsImpl:onAppOpenAdLoaded:adNetwork=" + runnable.owner.mAdNetwork)

        // Locking on the owner matches its synchronized caching method, so this status change does
        // not interleave with a caching decision.
        synchronized(runnable.owner) {
            runnable.owner.mStatus = CachingAdStatus.Cached
        }

        runnable.owner.sendAdReadyEvent(true)
        // After a timeout the ad stays cached and is shown on a later foreground entry, when the
        // timeout flag is cleared again.
        if (!runnable.owner.isShowingAd && !runnable.owner.mTimeOutPassed) {
            runnable.owner.showAdIfAvailable()
        }
    }

    override fun onAppOpenAdFailedToLoad(loadAdError: LoadAdError) {
        // Handle the error.
        Log.d(TTPOpenAdsImpl.TAG, "onAppOpenAdFailedToLoad: " + loadAdError.cause);
        TTPBreadCrumbs.writeBreadCrumb("TTPOpenAdsImpl:onAdFailedToLoad:onAppOpenAdFailedToLoad=" + runnable.owner.mAdNetwork +" error="+ loadAdError.cause)

        synchronized(runnable.owner) {
            runnable.owner.mStatus = CachingAdStatus.NotCached
        }
        runnable.owner.sendAdReadyEvent(false)
        runnable.owner.stopShowingLoadingScreen()

        // In the background no retry is scheduled, because the owner's caching refuses to load
        // there anyway.
        if(!runnable.owner.mApplicationInBG) {
            // Cancelling the old timer before making a new one keeps at most one pending retry; 30
            // * 1000 ms is 30 seconds.
            runnable.owner.mTimerCaching?.cancel()
            runnable.owner.mTimerCaching = null

            runnable.owner.mTimerCaching = Timer()
            runnable.owner.mTimerCaching?.schedule(object : TimerTask() {
                override fun run() {
                    runnable.owner.handleCaching("onAppOpenAdFailedToLoad")
                }
            }, (30 * 1000).toLong())
        }
    }
}
