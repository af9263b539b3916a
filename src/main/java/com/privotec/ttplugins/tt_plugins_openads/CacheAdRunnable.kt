package com.privotec.ttplugins.tt_plugins_openads

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.appopen.AppOpenAd

/**
 * Loads one app-open ad with the owner's key; the result goes to the owner through
 * CacheAdLoadCallback.
 */
internal class CacheAdRunnable(internal val owner: TTPOpenAdsImpl, private val request: AdRequest) : Runnable {

    override fun run() {
        owner.sendAdRequestEvent()
        val callback = CacheAdLoadCallback(this)
        owner.loadCallback = callback
        AppOpenAd.load(owner.mAppInfo.activity, owner.mKey, request, callback)
    }
}
