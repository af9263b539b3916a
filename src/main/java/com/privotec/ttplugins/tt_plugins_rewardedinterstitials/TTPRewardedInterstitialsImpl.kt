/*
 * Loads and shows AdMob rewarded interstitial ads for the plugin framework, and reports their
 * state to listeners and analytics. The constructor gathers shared services, registers for
 * lifecycle, remote-config, consent, billing and connectivity events, and then initializes AdMob.
 * handleCaching is the single gate for loading: it calls cacheAd only when consent is known, the
 * app is in the foreground, the network is up, remote config has arrived and no ad is cached or in
 * flight. The load and full-screen callbacks move mStatus through Caching, Cached, Showing and
 * back to NotCached. After each dismissal or failed load, caching is retried after a delay.
 */
package com.privotec.ttplugins.tt_plugins_rewardedinterstitials

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.android.TTPNativeRewardedInterstitialsDelegate
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.unity.TTPUnityRewardedInterstitialsDelegate
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAdProviderInitializer
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.enums.AudienceMode
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import com.privotec.ttplugins.ttpcore.enums.TTPMonetizationType
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer
import com.privotec.ttplugins.ttpcore.interfaces.BannersNotifier
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.ECPMService
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.RewardedInterstitials
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Delegate notifications go to every entry of mListeners: the external delegate chosen in init,
 * and this instance itself. Its own onShown, onShowFailed and onClosedWithResult keep the popup
 * manager and banners in step with the ad.
 */
class TTPRewardedInterstitialsImpl (serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?): TTPService,
    RewardedInterstitials, TTIDProvider.Listener, RemoteConfig.Listener, TTPNoAdsItemPurchased,
    OnUserEarnedRewardListener, TTPRewardedInterstitialsDelegate {

    /**
     * Fresh UUID per load request, sent as "Unique Ad ID" so view, reward and close events for one
     * ad can be matched.
     */
    private var mAdId: String? = null
    internal var mAdNetwork: String? = null
    /**
     * Starts false and is set only by the connectivity receiver, so no load happens before the
     * first connectivity broadcast arrives.
     */
    private var mConnected: Boolean = false
    private var mLocation: String? = null
    /**
     * Set by onUserEarnedReward and cleared when the ad is shown and after dismissAds; its value
     * at close becomes "shouldReward".
     */
    private var mRewarded = false
    internal var mRewardedInterstitialAd: RewardedInterstitialAd? = null
    internal var mTimer: Timer? = null
    /**
     * Per-instance counters for "Times Per Session"; they are never reset, so they count for the
     * life of this object.
     */
    private var rewardCounter = 0
    private var viewCounter = 0
    private val mTestDevices: MutableList<String> = ArrayList()
    /**
     * Collects ILRD fields (currently "network") from paid events; dismissAds merges them into the
     * close result, then replaces the object.
     */
    private var mIlrdData: JSONObject = JSONObject()
    /**
     * Only onRemoteConfigReady can clear this; handleCaching loads nothing while it is false.
     */
    private var mEnabled: Boolean = false

    //---- Services Dependencies
    private val mAppInfo: TTPAppInfo
    private val mPopupMgr: PopupMgr?
    private val mBannersNotifier: BannersNotifier?
    private val mEcpm: ECPMService?
    private val mAnalytics: Analytics?
    internal val mAppsFlyer: AppsFlyer?

    //---- Other
    private var mWaitForRemote = false
    private val mPrivacySettings: PrivacySettings?
    internal var mListeners: MutableList<TTPRewardedInterstitialsDelegate> = ArrayList()
    /**
     * Either the TTPUnityRewardedInterstitialsDelegate or the native delegate, picked in init by
     * whether a TTPUnityMessenger service exists.
     */
    private val externalListener: TTPRewardedInterstitialsDelegate
    /**
     * When true, isReady refuses to show unless the caller passes force.
     */
    private var mNoAdsPurchased = false
    /**
     * AdMob unit id from local configuration; a nonblank remote value replaces it. Empty or
     * "disable" turns the service off.
     */
    private var mKey: String? = null
    /**
     * Writes that race with callbacks take the monitor of this instance. handleCaching loads only
     * from NotCached, so Caching and Showing both block a second load.
     */
    internal var mStatus: CachingAdStatus = CachingAdStatus.NotCached
    internal var mApplicationInBG: Boolean = false

    /**
     * Ad callback objects.
     */
    private var rewardedInterstitialAdLoadCallback: RewardedInterstitialAdLoadCallback
    /**
     * Assigned in init to every loaded ad; failure to show and dismissal both end in dismissAds.
     */
    var fullScreenContentCallback: FullScreenContentCallback
    // region IRewardedInterstitials
    override fun isReady(force: Boolean): Boolean {
        // Checks run in order: the first false wins. For example, a cached ad while offline gives
        // false before the popup manager is asked. force only bypasses the no-ads purchase, not
        // the other checks.
        return when {
            mStatus != CachingAdStatus.Cached -> false
            !mConnected -> false
            mPopupMgr?.shouldShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL) == false -> false
            (force || !mNoAdsPurchased) == false -> false
            else -> true
        }
    }

    /**
     * Returns false only when isReady(force) fails; once past that it returns true. The ad is
     * handed to the SDK on the UI thread.
     */
    override fun show(location: String?, force: Boolean): Boolean {
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterstitialsImpl:show:adNetwork=" + mAdNetwork + " location=" + location)
        Log.d(TAG, "show: $location")
        mLocation = location
        // Closes the "rvInterPopupShown" timed event opened by popupShown, marking it as not
        // cancelled.
        endPopupEvent(false)
        if (!isReady(force)) return false
        mPopupMgr?.onRequestShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
        if (mStatus != CachingAdStatus.Cached) {
            Log.e(TAG, "show:: isLoaded returned false")
            mListeners.forEach { it.onShowFailed() }
            mListeners.forEach { it.adIsNotReady() }
            return true
        }
        // Inside the Runnable, onShown() resolves to this instance's onShown, which notifies the
        // popup manager and pauses banners. The external delegate hears about the show from
        // onAdShowedFullScreenContent instead.
        mAppInfo.activity.runOnUiThread(object : Runnable {
            override fun run() {
                mRewardedInterstitialAd?.show(mAppInfo.activity, this@TTPRewardedInterstitialsImpl)
                onShown()
            }
        })
        // Set right after posting, so handleCaching cannot start a new load while the ad is being
        // presented; adIsNotReady follows because this ad is used up.
        synchronized(this) { mStatus = CachingAdStatus.Showing }
        mListeners.forEach { it.adIsNotReady() }
        return true
    }
    // endregion

    private fun initAdmob() {
        // Without a consent decision AdMob is not touched. onConsentUpdate calls this method again
        // once consent changes.
        if (mPrivacySettings?.consent == ConsentType.UNKNOWN) {
            return
        }
        Log.d(TAG, "initAdmob")
        setGlobalConsentFlags()
        // The shared initializer runs initCallback at most once across ad services. The SDK
        // completion listener reports back through onPerformEndCallback, and endCallback here is
        // what starts handleCaching.
        TTPAdProviderInitializer.getInstance()
            .performOnce(object : TTPAdProviderInitializer.Listener {
                override fun initCallback() {
                    Log.d(TAG, "initAdmob")
                    MobileAds.initialize(
                            mAppInfo.activity,
                            OnInitializationCompleteListener { initializationStatus ->
                                val statusMap = initializationStatus.adapterStatusMap
                                val statusBuilder = StringBuilder()
                                Log.d(TAG, "initAdmob: AdMob initialization complete")
                                // Only adapters with a non-null status are written to the log
                                // line; the map is used for logging only.
                                for (adapter in statusMap.keys) {
                                    val value: AdapterStatus? = statusMap[adapter]
                                    if (value != null) {
                                        statusBuilder.append("Adapter:")
                                                .append(adapter)
                                                .append(", status: ")
                                                .append(value.description)
                                                .append(" state: ")
                                                .append(value.initializationState.toString())
                                                .append(" latency : ")
                                                .append(value.latency)
                                                .append('\n')
                                    }
                                }
                                Log.d(TAG, "initAdmob: AdMob initialization complete. Adapter Statuses: $statusBuilder")
                                TTPAdProviderInitializer.getInstance().onPerformEndCallback()
                            }
                    )
                }
                override fun endCallback() {
                    handleCaching()
                }
            })
    }

    private fun setGlobalConsentFlags() {
        // Both CHILDREN and MIXED_CHILDREN audiences tag requests as child-directed; a null
        // privacy service counts as not child-directed.
        val tagForChildDirectedTreatment = when (mPrivacySettings?.audienceMode) {
            AudienceMode.CHILDREN -> true
            AudienceMode.MIXED_CHILDREN -> true
            else -> false
        }
        val tagForUnderAgeOfConsent = when (mPrivacySettings?.consent) {
            ConsentType.UA -> {
                Log.v(TAG, "addExtrasToRequest tag_for_under_age_of_consent - YES")
                true
            }
            else -> false
        }
        Log.v(TAG, "addExtrasToRequest tagForChildDirectedTreatment ${if (tagForChildDirectedTreatment) "YES" else "NO"}")
        // Rebuilds the process-wide AdMob request configuration from the current one, so these
        // tags and test device ids apply to every later request, not just this service's.
        MobileAds.setRequestConfiguration(
                MobileAds.getRequestConfiguration().toBuilder()
                    .setTagForChildDirectedTreatment(if (tagForChildDirectedTreatment) RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE else RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
                    .setTagForUnderAgeOfConsent(if (tagForUnderAgeOfConsent) RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE else RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
                    .setTestDeviceIds(mTestDevices)
                    .build()
        )
        Log.v(TAG, "addExtrasToRequest tagForChildDirectedTreatment ${if (tagForChildDirectedTreatment) "YES" else "NO"}")
        // hitServer is true for consent NE or PA, or when no privacy service exists. hasConsent is
        // false only for NE, so NE gives hitServer true with hasConsent false.
        val hitServer = if (mPrivacySettings != null) {
            when (mPrivacySettings.consent) {
                ConsentType.NE -> true
                ConsentType.PA -> true
                else -> false
            }
        } else {
            true
        }
        val version: String = mPrivacySettings?.version ?: "1.0"
        val hasConsent = when (mPrivacySettings?.consent) {
            ConsentType.NE -> false
            else -> true
        }
        val isCcpaJurisdiction = mPrivacySettings?.isCcpaJurisdiction ?: false
        // Consent is forwarded through the shared TTPForwardConsentRewardedInter singleton, with
        // version defaulting to "1.0" and CCPA jurisdiction to false.
        TTPForwardConsentRewardedInter.getInstance().setConsent(
                mAppInfo.activity,
                hitServer,
                tagForUnderAgeOfConsent,
                version,
                hasConsent,
                mAnalytics,
                isCcpaJurisdiction
        )
    }

    /**
     * Chooses at most one AdMob network-extras key set to "1". CCPA jurisdiction or do-not-sell
     * mode uses "rdp", and it is added only when do-not-sell is on. Otherwise "npa" is added
     * unless consent is NE or PA. With no privacy service nothing is added. Example: CCPA
     * jurisdiction with do-not-sell off gives hitServer true and a plain request.
     */
    private fun addExtrasToRequest(): AdRequest {
        val networkExtrasBundle = Bundle()
        val builder = AdRequest.Builder()
        var hitServer: Boolean
        var value: String
        if (mPrivacySettings != null) {
            if (mPrivacySettings.isCcpaJurisdiction || mPrivacySettings.isCcpaDoNotSellMode) {
                hitServer = !mPrivacySettings.isCcpaDoNotSellMode
                value = "rdp"
            } else {
                hitServer = when (mPrivacySettings.consent) {
                    ConsentType.NE -> true
                    ConsentType.PA -> true
                    else -> false
                }
                value = "npa"
            }
        } else {
            hitServer = true
            value = ""
        }

        if (!hitServer) {
            Log.v(TAG, "addExtrasToRequest $value - 1")
            networkExtrasBundle.putString(value, "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, networkExtrasBundle)
        }
        return builder.build()
    }



    /**
     * Called from the lifecycle listener, the connectivity receiver, remote config, the retry
     * timer, the initializer end callback and dismissAds, often off the UI thread. The monitor is
     * reentrant, so the inner synchronized block does not deadlock.
     */
    @Synchronized
    internal fun handleCaching() {
        Log.d(TAG, "handleCaching")
        val status = synchronized(this) {
            mStatus
        }
        if (mPrivacySettings?.consent == ConsentType.UNKNOWN) {
            Log.d(TAG, "handleCaching - no consent yet, delaying caching.")
            return
        }
        // Every guard must hold. For example, after a dismissal mStatus is NotCached and the ad
        // reference is non-null, which still passes because the status is not Cached. A Caching
        // status stops a second concurrent load.
        if (!mApplicationInBG && mConnected && (mRewardedInterstitialAd == null || mStatus != CachingAdStatus.Cached) &&
            status == CachingAdStatus.NotCached &&
            mWaitForRemote == false &&
            mEnabled
        ) {
            cacheAd()
        }
    }

    /**
     * A missing key leaves the status NotCached, so later handleCaching calls will try again once
     * a remote key arrives.
     */
    private fun cacheAd() {
        Log.d(TAG, "cacheAd")
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterstitialsImpl::cacheAd")
        val key = mKey
        if (key.isNullOrEmpty()) {
            Log.d(TAG, "Missing rewardedInterstitials key - ad will not load")
            return
        }
        // Set before posting to the UI thread, so a handleCaching call that arrives before the
        // Runnable runs sees Caching and does not queue a second load.
        mStatus = CachingAdStatus.Caching
        val adRequest = addExtrasToRequest()
        mAppInfo.activity.runOnUiThread(object : Runnable {
            override fun run() {
                mAdId = UUID.randomUUID().toString()
                sendAdRequestEvent()
                // mKey is read again at run time, so a key replaced by remote config in between is
                // the one used.
                mKey?.let {
                    RewardedInterstitialAd.load(
                            mAppInfo.activity,
                            it,
                            adRequest,
                            rewardedInterstitialAdLoadCallback
                    )
                }
            }
        })
    }

    /**
     * Shared end path for dismissal and show failure. It resets the status, reports the reward,
     * and sends every listener the merged result. It clears per-ad state and then retries caching
     * after 1000 ms.
     */
    private fun dismissAds() {
        synchronized(this){
            mStatus = CachingAdStatus.NotCached
        }
        if (mRewarded) {
            logAnalyticsForProvider(true)
        }
        // Example result: {"shouldReward": true, "network": "<name>"}, where "network" appears
        // only if a paid event ran for this ad.
        val shouldRewardObject = JSONObject()
        try {
            shouldRewardObject.put("shouldReward", mRewarded)
            val keys: Iterator<String> = mIlrdData.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                shouldRewardObject.put(key, mIlrdData.get(key))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        mListeners.forEach { it.onClosedWithResult(shouldRewardObject) }
        mIlrdData = JSONObject()
        logAdEvent("Rewarded Interstitials Complete View")
        mRewarded = false
        // Handler() binds to the calling thread's Looper, so dismissAds must run on a thread that
        // has one.
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                handleCaching()
            }
        }, 1000)

    }

    /**
     * Only records the reward; the result reaches listeners later, in dismissAds, when the ad
     * closes.
     */
    override fun onUserEarnedReward(rewardItem: RewardItem) {
        Log.d(TAG, "onRewarded: rewardItem=${rewardItem.type} amount=${rewardItem.amount}")
        TTPBreadCrumbs.writeBreadCrumb("${TAG}:onRewarded:adNetwork=${mAdNetwork} rewardItem=${rewardItem.type} amount=${rewardItem.amount}")
        mRewarded = true
    }

    private fun createFirebaseAdImpressionEvent(adValue: AdValue?): JSONObject {
        val json = JSONObject()
        try {
            // Converts micros to units: 1,500,000 micros gives 1.5. A null AdValue yields "NA" for
            // value and currency, as the local log in onAdShowedFullScreenContent uses.
            json.put("value", adValue?.valueMicros?.toDouble()?.div(1_000_000) ?: "NA")
            json.put("currency", adValue?.currencyCode ?: "NA")
            json.put("ad_format", "rewardedinter")
            json.put("ad_platform", "admob")
            json.put("ad_source", mAdNetwork ?: "admob-unknown")
            json.put("ad_unit_name", "NA")
        } catch (e: JSONException) {
            Log.e(TAG, "createFirebaseAdImpressionEvent: can't create event params")
            e.printStackTrace()
        }
        return json
    }

    /**
     * Besides building the returned object, this writes the network into mIlrdData as a side
     * effect, and dismissAds later passes that on to listeners. allParams adds "network" to the
     * returned object too.
     */
    internal fun createILRDParametersFor(adValue: AdValue, allParams: Boolean): JSONObject {
        val json = JSONObject()
        try {
            if (allParams) {
                json.put("network", mAdNetwork ?: "admob-unknown")
            }
            mIlrdData.put("network", mAdNetwork ?: "admob-unknown")
            json.put("ilrd_publisher_revenue", adValue.valueMicros.toDouble().div(1_000_000))
            json.put("ilrd_currency", adValue.currencyCode)
            json.put("ilrd_precision", TTPUtils.convertPrecisionType(adValue.precisionType))
        } catch (e: JSONException) {
            Log.e(TAG, "failed to create ILRD params. exception - $e")
            e.printStackTrace()
        }
        return json
    }
    /**
     * Returns null when any put fails; sendAdShowEvent then logs with a null body.
     */
    private fun getAdShowEventParams(): JSONObject? {
        var json: JSONObject? = null
        try {
            json = JSONObject()
            json.put("adProvider", mAdNetwork ?: "admob-unknown")
            json.put("adType", "REWARDED_INTERSTITIAL")
            json.put("adStatus", "SHOWN")
            json.put("rvShown", 0)
            json.put("interShown", 0)
            json.put("bannerShown", 0)
            json.put("openAdShown", 0)
            // Counter fields mark this event as one rewarded-interstitial show, with zero for
            // every other ad type.
            json.put("rewardedInterShown", 1)
            json.put("location", mLocation ?: "NA")
            json.put("incentivizedAd", true)
            json.put("ecpm", mEcpm?.getECPM(TTPMonetizationType.TTP_REWARDED_INTER) ?: 0)
        } catch (e: JSONException) {
            Log.e(TAG, "failed to create params for adShow event. exception - $e")
            json = null
        }
        return json
    }

    /**
     * Logged on target 4 as "ad_impression", with revenue in units of currency.
     */
    internal fun sendFirebaseAdImpressionEvent(adValue: AdValue) {
        mAnalytics?.logEvent(4, "ad_impression", createFirebaseAdImpressionEvent(adValue), endable = false, postable = true)
    }
    private val TAG: String
        get() = "TTPRewardedInterImpl"


    private fun sendAdRequestEvent() {
        try {
            val json = JSONObject()
            json.put("adType", "REWARDED_INTERSTITIAL")
            mAnalytics?.logEvent(4, "adRequest", json, endable = false, postable = true)
        } catch (e: JSONException) {
            Log.e(TAG, "failed to sendAdRequestEvent to log rewarded interstitial. exception -$e")
            e.printStackTrace()
        }
    }
    /**
     * Counters increase before use, so the first call reports "1". Any count of 10 or more is sent
     * as "10+", so the eleventh view also reports "10+".
     */
    private fun logAnalyticsForProvider(isReward: Boolean) {
        val analyticsName =
            if (isReward) "Rewarded Interstitials Reward Achieved" else "Rewarded Interstitials View"
        val times: Int
        if (isReward) {
            times = ++rewardCounter
        } else {
            times = ++viewCounter
        }
        val timesStr = if (times >= 10) "10+" else times.toString()
        try {
            val json = JSONObject()
            json.put("adProvider", mAdNetwork ?: "admob-unknown")
            json.put("Times Per Session", timesStr)
            json.put("Unique Ad ID", mAdId ?: "NA")
            json.put("location", mLocation ?: "NA")
            mAnalytics?.logEvent(1, analyticsName, json, endable = false, postable = true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(
            TAG,
            "Log Analytics Event :: $analyticsName adProvider=$mAdNetwork Times Per Session=$timesStr"
        )
    }

    /**
     * Sends two events on each close: the named event to target 1 and a fixed "adClosed" summary
     * to target 6, whose fields other than provider and type are placeholders.
     */
    private fun logAdEvent(eventName: String) {
        try {
            val json = JSONObject()
            json.put("adProvider", mAdNetwork ?: "admob-unknown")
            json.put("Unique Ad ID", mAdId ?: "NA")
            json.put("location", mLocation ?: "NA")
            mAnalytics?.logEvent(1, eventName, json, endable = false, postable = true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            val json = JSONObject()
            json.put("adClicked", false)
            json.put("adEcpm", 0)
            json.put("adLeftApplication", false)
            json.put("adProvider", mAdNetwork ?: "admob-unknown")
            json.put("adProviderVersion", "NA")
            json.put("adSdkVersion", "NA")
            json.put("adType", "REWARDED_INTERSTITIAL")
            json.put("adStatus", "NA")
            json.put("platform", "ANDROID")
            mAnalytics?.logEvent(6, "adClosed", json, endable = false, postable = true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Extra keys override same-named keys from getAdShowEventParams. A key that fails to copy is
     * skipped, and the rest are still added.
     */
    internal fun sendAdShowEvent(targets: Long, additionalParameters: JSONObject?) {
        val json = getAdShowEventParams()
        val keys = additionalParameters?.keys()
        while (keys?.hasNext() == true) {
            val key = keys.next()
            try {
                json?.put(key, additionalParameters.get(key))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        mAnalytics?.logEvent(targets, "adShow", json, endable = false, postable = true)
    }

    /**
     * Each readiness change goes out twice: a named event to target 1 and "adIsReady" to target 4.
     */
    internal fun logAdIsReady(isAdReady: Boolean) {
        try {
            val json = JSONObject()
            json.put("adProvider", mAdNetwork ?: "admob-unknown")
            json.put("Ad Is Ready", isAdReady)
            mAnalytics?.logEvent(
                1,
                "Rewarded Interstitials Ad Is Ready",
                json,
                endable = false,
                postable = true
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        sendAdReadyEvent(isAdReady)
    }

    private fun sendAdReadyEvent(isReady: Boolean) {
        try {
            val json = JSONObject()
            json.put("adProvider", mAdNetwork ?: "admob-unknown")
            json.put("adType", "REWARDED_INTERSTITIAL")
            json.put("isReady", isReady)
            mAnalytics?.logEvent(4, "adIsReady", json, endable = false, postable = true)
        } catch (e: JSONException) {
            Log.e(TAG, "failed to sendAdReadyEvent to log rewarded video. exception -$e")
            e.printStackTrace()
        }
    }

    /**
     * Opens a timed event (endable = true) that endPopupEvent closes with a "cancelled" flag,
     * either from popupCancelled or from show.
     */
    private fun startPopupEvent() {
        mAnalytics?.logEvent(4, "rvInterPopupShown", null, endable = true, postable =  true)
    }

    private fun endPopupEvent(cancelled: Boolean) {
        try {
            val json = JSONObject()
            json.put("cancelled", cancelled)
            mAnalytics?.endLogEvent("rvInterPopupShown", json)
        } catch (e: JSONException) {
            Log.e(TAG, "failed to endPopupEvent. exception -$e")
            e.printStackTrace()
        }
    }

    init {
        Log.d(TAG, "RewardedInterstitials starts.")
        // Enabled by default; only remote config can turn it off.
        mEnabled = true
        // TTPAppInfo, TTPAppLifeCycleMgr and TTPConfiguration use hard casts and are required. The
        // other services use safe casts and may be null, so every use of them is null-safe.
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
        mPopupMgr = serviceMap.getService(PopupMgr::class.java) as? PopupMgr
        mBannersNotifier = serviceMap.getService(BannersNotifier::class.java) as? BannersNotifier
        mEcpm = serviceMap.getService(ECPMService::class.java) as? ECPMService
        mAnalytics = serviceMap.getService(Analytics::class.java) as? Analytics
        mAppsFlyer = serviceMap.getService(AppsFlyer::class.java) as? AppsFlyer
        val appLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr::class.java) as TTPAppLifeCycleMgr
        appLifeCycleMgr.register(object : AppLifeCycleOptionalListener {
            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                mApplicationInBG = false
                Log.d(TAG, "onResume")
                handleCaching()
            }
            // Going to the background cancels any pending 30-second retry; onResume triggers
            // caching again instead.
            override fun onPaused() {
                mApplicationInBG = true
                mTimer?.cancel()
                mTimer = null
            }
        })
        val remoteConfig:RemoteConfig? = serviceMap.getService(RemoteConfig::class.java) as? RemoteConfig
        // When remote config is off, mWaitForRemote stays false and caching need not wait for it.
        if (remoteConfig?.isEnabled == true) {
            mWaitForRemote = true
            remoteConfig.addListener(this, mRemoteParametersSet)
        }
        mPrivacySettings = serviceMap.getService(PrivacySettings::class.java) as? PrivacySettings
        // The privacy service is assumed to also implement TTIDProvider; the hard cast throws if
        // it does not.
        mPrivacySettings?.let { (it as TTIDProvider).registerToTTID(this) }
        TTPUtils.loadAdditionalAdaptersIfNeeded(mPrivacySettings, mAppInfo, "TTPRewardedInterImpl:onInit")
        val unityMessenger: TTPUnityMessenger? = serviceMap.getService(TTPUnityMessenger::class.java) as? TTPUnityMessenger
        externalListener = if (unityMessenger != null) TTPUnityRewardedInterstitialsDelegate(unityMessenger) else TTPNativeRewardedInterstitialsDelegate(mAppInfo.activity)
        mListeners.add(externalListener)
        // Order matters only for who hears first: the external delegate is notified before this
        // instance.
        mListeners.add(this)
        val billing = serviceMap.getService(Billing::class.java) as? Billing
        billing?.let {
            it.registerNoAdsItemPurchasedListener(this)
            // Takes the current purchase state now; later changes arrive through noAdsPurchased.
            mNoAdsPurchased = it.isNoAdsItemPurchased
        }
        val serviceConfig = serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration
        val rvInterConfig = serviceConfig.getConfiguration("rewardedInterstitials")
        // Defaults to an empty string, which stops cacheAd from loading until a remote key is
        // provided.
        mKey = rvInterConfig.optString("rewardedInterAdMobKey", "")
        Log.v(TAG, "initRewardedInterstitialsService:key=" + mKey)

        val testDevices = globalConfig?.optJSONArray("testDevices")
        if (testDevices != null) {
            for (i in 0 until testDevices.length()) {
                // Entries that are missing or not strings come back as null and are skipped.
                val value: String? = testDevices.optString(i, null)
                value?.let { mTestDevices.add(it) }
            }
        }
        mStatus = CachingAdStatus.NotCached
        mApplicationInBG = false

        //------ reachability
        val connectivityReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Reachability is read from the activity each time, rather than taken from the
                // intent.
                mConnected = TTPUtils.isNetworkAvailable(mAppInfo.activity)
                Log.d(TAG, "reachabilityChangedRV")
                if (mConnected) {
                    // When a loaded ad exists and the status is Cached, readiness is
                    // re-announced. Otherwise a load is attempted.
                    if ((mRewardedInterstitialAd == null || (mStatus != CachingAdStatus.Cached)) == false) {
                        mListeners.forEach { it.adIsReady() }
                    } else {
                        handleCaching()
                    }
                } else {
                    mListeners.forEach { it.adIsNotReady() }
                }
            }
        }
        mAppInfo.activity.registerReceiver(
                connectivityReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )

        // Runs after all services and listeners are set up, since its end callback leads to
        // handleCaching and a load.
        initAdmob()
        rewardedInterstitialAdLoadCallback = object : RewardedInterstitialAdLoadCallback() {
            override fun onRewardedInterstitialAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {
                // The network name comes from the mediation adapter class in the response and is
                // used as "adProvider" in events for this ad.
                mAdNetwork = TTPUtils.convertAdMobMedName(rewardedInterstitialAd.responseInfo?.mediationAdapterClassName)
                Log.d(TAG, ": onRewardedInterstitialAdLoaded:adNetwork=$mAdNetwork")
                TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterstitialsImpl:onRewardedInterstitialAdLoaded:adNetwork=${mAdNetwork}")
                mRewardedInterstitialAd = rewardedInterstitialAd
                mRewardedInterstitialAd?.fullScreenContentCallback = fullScreenContentCallback
                // Each paid event sends adShow twice. Target 4 gets ILRD fields including
                // "network", target 2 gets them without it, and then an "ad_impression" event
                // follows.
                mRewardedInterstitialAd?.onPaidEventListener = OnPaidEventListener { adValue: AdValue ->
                    Log.d(TAG, "onRewardedInterstitialAdLoaded: paidEventHandler block called")
                    mAppsFlyer?.reportAdView(0f, "USD", "rewardedinter")
                    sendAdShowEvent(
                        4,
                        createILRDParametersFor(
                            adValue,
                            allParams = true
                        )
                    )
                    sendAdShowEvent(
                        2,
                        createILRDParametersFor(
                            adValue,
                            allParams = false
                        )
                    )
                    sendFirebaseAdImpressionEvent(adValue)
                }
                // Cached is set before readiness is announced, so a listener that calls isReady
                // from adIsReady sees the new status.
                synchronized(this@TTPRewardedInterstitialsImpl) { mStatus = CachingAdStatus.Cached }
                logAdIsReady(true)
                mListeners.forEach { it.adIsReady() }

            }

            override fun onRewardedInterstitialAdFailedToLoad(loadAdError: LoadAdError) {
                mRewardedInterstitialAd = null
                Log.d(TAG, "onAdFailedToLoad: ${loadAdError.message}")
                TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterstitialsImpl:onAdFailedToLoad:adNetwork=$mAdNetwork error=${loadAdError.message}")
                synchronized(this@TTPRewardedInterstitialsImpl) { mStatus = CachingAdStatus.NotCached }
                logAdIsReady(false)
                mListeners.forEach { it.adIsNotReady() }
                // Retries load 30000 ms (30 s) later, on the Timer thread, only while in the
                // foreground. Any earlier timer is cancelled first, so at most one retry is
                // pending.
                if (mApplicationInBG == false) {
                    mTimer?.cancel()
                    mTimer = null
                    mTimer = Timer()
                    mTimer?.schedule(object : TimerTask() {
                        override fun run() {
                            handleCaching()
                        }
                    }, 30000)
                }
            }
        }
        fullScreenContentCallback = object : FullScreenContentCallback() {
            // A failed show still goes through dismissAds, so listeners get onClosedWithResult,
            // with shouldReward false unless a reward was already recorded, and caching restarts.
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d(TAG, "onAdFailedToShowFullScreenContent:adNetwork=$mAdNetwork  code=${adError.message}")
                TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdFailedToShowFullScreenContent:adNetwork=$mAdNetwork error=${adError.message}")
                dismissAds()
            }
            override fun onAdShowedFullScreenContent() {
                // Cleared at the start of each show, so any reward counted at close must be earned
                // during this presentation.
                mRewarded = false
                Log.d(TAG, "onAdShowedFullScreenContent")
                Log.v(TAG, "local log - adShow , params - ${getAdShowEventParams()}")
                Log.v(TAG, "local log - ad_impression params - ${createFirebaseAdImpressionEvent(null)}")
                TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdShowedFullScreenContent:adNetwork=$mAdNetwork")
                synchronized(this@TTPRewardedInterstitialsImpl) {
                    mStatus = CachingAdStatus.Showing
                }
                logAnalyticsForProvider(false)
                // Only the external delegate is told here; this instance's own onShown already ran
                // from show.
                externalListener.onShown()
            }
            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "onAdDismissedFullScreenContent: mRewarded=$mRewarded")
                TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdDismissedFullScreenContent:adNetwork=${mAdNetwork} mRewarded=${mRewarded}")
                dismissAds()
            }
        }
    }

    // region TTIDProvider.Listener
    override fun onReceivedTTID(ttid: String?) {
    }
    // endregion

    // region RemoteConfig.Listener
    override fun onRemoteConfigReady(parameters: JSONObject?) {
        // Runs once remote config arrives, with or without parameters. Either way it ends the wait
        // and tries caching.
        Log.d(TAG, "onRemoteConfigReady:parameters=" + parameters)

        if (parameters != null) {
            // A blank remote key leaves the local key in place.
            var keyStr = parameters.optString(RV_INTER_KEY_PARAM, "")
            if (!keyStr.isBlank()) {
                mKey = keyStr
            }

            // A missing flag defaults to !mEnabled, which keeps the current state. For example,
            // with mEnabled true and no "disableAds", optBoolean gives false and mEnabled stays
            // true; "disableAds": true makes it false.
            mEnabled = !parameters.optBoolean(DISABLE_ADS_PARAM, !mEnabled)
            // An empty key or the literal "disable" turns the service off whatever the flag says.
            if (mKey != null && (mKey!!.isEmpty() || mKey.equals("disable"))) {
                mEnabled = false
            }

            if (!mEnabled) {
                Log.v(TAG, "disabling due to remote configuration")
            }
        }
        Log.v(TAG, "onRemoteConfigUpdate: key = $mKey")
        mWaitForRemote = false
        handleCaching()
    }

    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion(BuildConfig.VERSION_NAME)
    }

    // endregion

    // region TTPNoAdsItemPurchased
    override fun noAdsPurchased(value: Boolean) {
        Log.d(TAG, "noAdsPurchased:value=$value")
        // Affects only later isReady calls; an ad that is already cached is kept.
        mNoAdsPurchased = value
    }
    // endregion

    // region TTPUnityDelegate
    override fun popupShown() {
        Log.d(TAG, "popupShown: ")
        mPopupMgr?.onShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL_POPUP)
        mBannersNotifier?.requestBannerAction(BannersNotifier.Action.PAUSE,
            TTPRewardedInterstitialsImpl::class.simpleName)
        startPopupEvent()
    }

    override fun popupCancelled() {
        Log.d(TAG, "popupCancelled: ")
        mPopupMgr?.onClose(TTPsourceType.TTP_REWARDED_INTERSTITIAL_POPUP)
        mBannersNotifier?.requestBannerAction(BannersNotifier.Action.RESUME,
            TTPRewardedInterstitialsImpl::class.simpleName)
        endPopupEvent(true)
    }

    // endregion
    override fun onConsentUpdate() {
        Log.d(TAG, "onConsentUpdate")
        // Adapters are loaded for the new consent before initAdmob reapplies the consent flags
        // and, if still needed, runs initialization.
        TTPUtils.loadAdditionalAdaptersIfNeeded(mPrivacySettings, mAppInfo, "TTPRewardedInterImpl:onConsentUpdate")
        initAdmob()
    }

    //TTPRewardedInterstitialsDelegate
    override fun onShown() {
        mPopupMgr?.onShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
        mBannersNotifier?.requestBannerAction(BannersNotifier.Action.PAUSE,
            TTPRewardedInterstitialsImpl::class.simpleName)
    }

    override fun onShowFailed() {
        mPopupMgr?.onShowFailed(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
    }

    /**
     * The result object is not used here; this only closes the popup-manager entry and resumes
     * banners paused in onShown.
     */
    override fun onClosedWithResult(ilrdData: JSONObject?) {
        mPopupMgr?.onClose(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
        mBannersNotifier?.requestBannerAction(BannersNotifier.Action.RESUME,
            TTPRewardedInterstitialsImpl::class.simpleName)
    }

    /**
     * Readiness notifications matter only to the external delegate; this instance ignores them.
     */
    override fun adIsReady() {}
    override fun adIsNotReady() {}
}

private const val RV_INTER_KEY_PARAM: String = "rewardedInterAdMobKey"
private const val DISABLE_ADS_PARAM: String = "disableAds"
/**
 * Remote parameter names passed to addListener, the same two that onRemoteConfigReady reads.
 */
private val mRemoteParametersSet: HashSet<String> = hashSetOf(RV_INTER_KEY_PARAM, DISABLE_ADS_PARAM)

/**
 * Normal cycle: NotCached to Caching in cacheAd, to Cached on load, to Showing in show or
 * onAdShowedFullScreenContent, then back to NotCached in dismissAds. A failed load goes from
 * Caching straight back to NotCached.
 */
internal enum class CachingAdStatus {
    Showing,
    Cached,
    Caching,
    NotCached
}
