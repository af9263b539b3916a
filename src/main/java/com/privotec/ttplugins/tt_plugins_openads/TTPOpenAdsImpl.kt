/*
 * Keeps one AdMob app open ad loaded and shows it when the app comes to the foreground. The
 * constructor gathers services, restores a stored key, consent and disable flag, and registers
 * lifecycle, connectivity, remote config, consent and purchase callbacks before the first caching
 * attempt. handleCaching is the single gate for loading: it sets the status to Caching and hands a
 * request to a runnable on the UI thread, whose load callback later sets Cached or NotCached.
 * showAdIfAvailable either shows at once or holds a loading screen for up to ten seconds. The
 * full-screen callback and dismissal then notify analytics, the popup manager, banners and
 * delegates.
 */
package com.privotec.ttplugins.tt_plugins_openads

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
import com.google.android.gms.ads.RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
import com.google.android.gms.ads.RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE
import com.google.android.gms.ads.RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE
import com.google.android.gms.ads.appopen.AppOpenAd
import com.privotec.ttplugins.tt_plugins_openads.android.TTPNativeOpenAdsDelegate
import com.privotec.ttplugins.tt_plugins_openads.unity.TTPUnityOpenAdsDelegate
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.CachingAdStatus
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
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
import com.privotec.ttplugins.ttpcore.interfaces.OpenAds
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException
import org.json.JSONObject

/**
 * The instance is its own TTPOpenAdsDelegate and sits in mListeners beside the external delegate,
 * so each listener event reaches both the host-facing delegate and the popup and banner handling
 * below.
 */
class TTPOpenAdsImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) : TTPService, OpenAds, TTIDProvider.Listener, RemoteConfig.Listener, TTPNoAdsItemPurchased, TTPOpenAdsDelegate {

    private val mTestDevices = mutableListOf<String>()
    private var mNoAdsPurchased: Boolean            = false
    /**
     * While true, caching is blocked unless a key stored by an earlier remote answer exists;
     * onRemoteConfigReady clears it.
     */
    private var mWaitForRemote: Boolean             = false
    private var mConnected: Boolean                 = false
    /**
     * Holds the last known consent, persisted under "openAdsCachedConsent". getConsent falls back
     * to it while live consent is still UNKNOWN, for example on a cold start before the consent
     * flow finishes.
     */
    private var mCachedConsentMode = ConsentType.UNKNOWN
    /**
     * Impression data built at show time; dismissAds passes a copy to listeners on close and then
     * resets it.
     */
    private var mIlrdData: JSONObject           = JSONObject()

    private var externalListener: TTPOpenAdsDelegate
    private var mListeners                      = mutableListOf<TTPOpenAdsDelegate>()
    internal var mKey                           : String
    /**
     * Moves from NotCached to Caching in cacheAd, then to Cached or NotCached in the load
     * callback, and back to NotCached on dismissal. While it is Caching, handleCaching returns
     * early, so only one load runs at a time.
     */
    internal var mStatus                        : CachingAdStatus
    /**
     * True only while mKey came from local storage, where an earlier remote answer saved it. It
     * lets caching start before the current remote answer arrives.
     */
    private var mCachedKeyExists                : Boolean = false
    /**
     * Recomputed by changeEnabledStatus; without a stored key it keeps this default of true.
     */
    private var mEnabled                        = true

    private val mPrivacySettings                : PrivacySettings?
    private val mAnalytics                      : Analytics?
    private val mAppsFlyer                      : AppsFlyer?
    private val mPopupMgr                    : PopupMgr?
    private val mEcpm                           : ECPMService?
    internal val mAppInfo                       : TTPAppInfo
    internal var mAppOpenAd                     : AppOpenAd? = null
    internal var loadCallback                   : AppOpenAd.AppOpenAdLoadCallback? = null
    private val mBannersNotifier : BannersNotifier?
    private val mLocalStorage: TTPLocalStorage

    /**
     * Set when the loading wait ends, on closeAndNotify and on dismissal. It blocks automatic
     * showing until the next onStart or app-start resume clears it, so an ad that loads late does
     * not pop up after the user has been let in.
     */
    internal var mTimeOutPassed                 = false
    private var mTimerShowing                   : Timer? = null
    /**
     * Set only when the SDK reports the ad on screen, and cleared in dismissAds.
     */
    internal var isShowingAd                    = false
    internal var mApplicationInBG               = false
    /**
     * Set when an ad is dismissed in the background, so the next load waits for onResume.
     */
    private var mShouldCacheNewAd               = false

    internal var mTimerCaching                  : Timer? = null

    /**
     * Epoch milliseconds of the last successful load; 0 until the first load, which makes the age
     * check fail.
     */
    internal var loadTime                       : Long = 0
    internal var mAdNetwork                     : String? = null

    init {
        Log.d(TAG, "OpenAds starts.")
        // Services cast to a non-null type (app info, local storage, lifecycle manager,
        // configuration) must be registered, or the cast throws; the other services are optional
        // and are used through ?.
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
        mPopupMgr = serviceMap.getService(PopupMgr::class.java) as PopupMgr?
        mBannersNotifier = serviceMap.getService(BannersNotifier::class.java) as BannersNotifier?
        mEcpm = serviceMap.getService(ECPMService::class.java) as ECPMService?
        mAnalytics = serviceMap.getService(Analytics::class.java) as Analytics?
        mLocalStorage = serviceMap.getService(TTPLocalStorage::class.java) as TTPLocalStorage
        mAppsFlyer = serviceMap.getService(AppsFlyer::class.java) as AppsFlyer?

        (serviceMap.getService(TTPAppLifeCycleMgr::class.java) as TTPAppLifeCycleMgr).register(object : AppLifeCycleOptionalListener {
            override fun onStart() {
                mAnalytics?.logEvent(4L,
                    "openAdsOnStart", null, false)
                Log.d(TAG, "onStart")
                // Connectivity is re-read on each start because showAdIfAvailable uses it to
                // choose between waiting with a loading screen and giving up.
                mConnected = TTPUtils.isNetworkAvailable(mAppInfo.activity)
                mApplicationInBG = false
                // Clearing the timeout gives each foreground entry a fresh chance to show an ad.
                mTimeOutPassed = false
                if(!isShowingAd) {
                    showAdIfAvailable()
                }
            }

            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                Log.d(TAG, "onResume")
                val params = JSONObject()
                params.put("appStart", sessionState == TTPSessionMgr.SessionState.APP_START)
                mAnalytics?.logEvent(4L,
                    "openAdsOnResume", params,false)

                mConnected = TTPUtils.isNetworkAvailable(mAppInfo.activity)
                mApplicationInBG = false
                // A dismissal in the background set this flag; caching runs now that the app is
                // visible, because handleCaching refuses while mApplicationInBG is true.
                if(mShouldCacheNewAd) {
                    mShouldCacheNewAd = false
                    handleCaching("onResume")
                }

                // Only a resume reported as an app start tries to show an ad; other resumes just
                // refresh state.
                if(sessionState == TTPSessionMgr.SessionState.APP_START) {
                    mTimeOutPassed = false
                    if(!isShowingAd) {
                        showAdIfAvailable()
                    }
                }
            }

            override fun onPaused() {
                Log.d(TAG, "onPaused")
                // While this is true, handleCaching, canShowAd and the failed-load retry all hold
                // off.
                mApplicationInBG = true
            }
        })

        val billing = serviceMap.getService(Billing::class.java) as Billing?
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this)
            // Initial purchase state; later changes arrive through noAdsPurchased.
            mNoAdsPurchased = billing.isNoAdsItemPurchased
        }

        (serviceMap.getService(RemoteConfig::class.java) as RemoteConfig?)?.let { remoteConfig ->
            if (remoteConfig.isEnabled) {
                // Caching waits for onRemoteConfigReady, which fires for the keys in
                // mRemoteParametersSet.
                mWaitForRemote = true
                remoteConfig.addListener(this, mRemoteParametersSet)
            }
        }

        mPrivacySettings = serviceMap.getService(PrivacySettings::class.java) as PrivacySettings?
        mPrivacySettings?.let { privacySettings ->
            mCachedConsentMode = privacySettings.getConsent()
            // An UNKNOWN live consent falls back to the stored string. A known consent is saved,
            // so the next cold start can cache before the consent flow ends.
            if (mCachedConsentMode == ConsentType.UNKNOWN) {
                val consentString = mLocalStorage.getString("openAdsCachedConsent")
                if (!TextUtils.isEmpty(consentString)) {
                    mCachedConsentMode = ConsentType.fromString(consentString)
                }
            } else {
                mLocalStorage.setString("openAdsCachedConsent", mCachedConsentMode.toString())
            }
            (privacySettings as TTIDProvider).registerToTTID(this)
            privacySettings.addConsentFormListener(object : PrivacySettings.ConsentFormListener {
                override fun onConsentFormWillBeShown() {
                    Log.d(TAG, "onConsentFormWillBeShown: ")
                    // A consent form taking the screen ends any loading-screen wait, so the two
                    // never overlap.
                    stopShowingLoadingScreen()
                }
            })
        }
        TTPUtils.loadAdditionalAdaptersIfNeeded(mPrivacySettings, mAppInfo,"TTPOpenAdsImpl:onInit")

        // Rebuilding the list leaves exactly the external delegate first and this instance second.
        mListeners = mutableListOf<TTPOpenAdsDelegate>()
        val unityMessenger = serviceMap.getService(TTPUnityMessenger::class.java) as TTPUnityMessenger?
        externalListener = if(unityMessenger != null) {
            TTPUnityOpenAdsDelegate(unityMessenger)
        } else {
            TTPNativeOpenAdsDelegate(mAppInfo.activity)
        }
        mListeners.add(externalListener)
        mListeners.add(this)

        val configuration = serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration
        val openAdsConf = configuration.getConfiguration("openads")
        // optString gives an empty string when the key is absent; cacheAd and showAdIfAvailable
        // both stop early on an empty key.
        mKey = openAdsConf.optString("appOpenAdMobKey")
        val cachedKey = mLocalStorage.getString("openAdsCachedKey")
        // A key saved from an earlier remote answer overrides the bundled one, and the stored
        // remote disable flag is applied along with it.
        cachedKey?.let {
            Log.v(TAG, "using cached key = $cachedKey")
            mKey = cachedKey
            mCachedKeyExists = true
            changeEnabledStatus(mLocalStorage.getBoolean("TTPOpenAdsDisableAllAds", false))
        }

        Log.v(TAG, "initOpenAdsService:key=$mKey")

        val testDevices = globalConfig?.optJSONArray("testDevices")

        testDevices?.let { devices ->
            val length = devices.length()
            for (i in 0 until length) {
                // Entries with no value are skipped; setGlobalConsentFlags applies the list.
                devices.optString(i, null)?.let { device ->
                    mTestDevices.add(device)
                }
            }
        }

        // The status must be set before the receiver and handleCaching below read it.
        mStatus = CachingAdStatus.NotCached

        // Each connectivity broadcast refreshes the flag, and a regained connection retries
        // caching.
        mAppInfo.activity.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                mConnected = TTPUtils.isNetworkAvailable(mAppInfo.activity)
                Log.d(TAG, "onConnectivityChanged:: connected - $mConnected")
                if (mConnected) {
                    handleCaching("onConnectivityChanged")
                }
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        // Consent and child flags go into the global MobileAds configuration before the first
        // request is built.
        setGlobalConsentFlags()
        handleCaching("init")
    }

    private fun changeEnabledStatus (isDisableAllAds : Boolean) {
        // For example, key "disable" with remote disable false gives false; a non-empty other key
        // with remote disable false gives true.
        mEnabled = (!isDisableAllAds && mKey.isNullOrEmpty().not() && mKey != "disable")
        Log.v(TAG, "changeEnabledStatus:: $mEnabled")
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------

    val fullScreenContentCallback: FullScreenContentCallback =
        object : FullScreenContentCallback() {
            // Both dismissal and a show failure end in dismissAds, which drops the ad and starts
            // loading the next one.
            override fun onAdDismissedFullScreenContent() {
                dismissAds()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d(TAG, "onAdFailedToShowFullScreenContent:adNetwork=" + mAdNetwork + "  code=" + adError)
                TTPBreadCrumbs.writeBreadCrumb("TTPOpenAdsImpl:onAdFailedToShowFullScreenContent:adNetwork=" + mAdNetwork + " error=" + adError)
                dismissAds()
            }

            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "onAdShowedFullScreenContent")
                TTPBreadCrumbs.writeBreadCrumb("TTPOpenAdsImpl:onAdShowedFullScreenContent:adNetwork=" + mAdNetwork)
                // isShowingAd is still false at this point, so stopShowingLoadingScreen sends
                // closeLoadingScreen to listeners; setting the flag first would skip that
                // notification.
                stopShowingLoadingScreen()
                isShowingAd = true
                sendUiInteractionEvent("Location Manager Pop Ups - Impression")
                logAnalytics("OpenAds Ad Impression")
                Log.v(TAG, "local log - adShow , params - " + adShowEventParams)
                Log.v(TAG, "local log - ad_impression , params - " + createFirebaseAdImpressionEvent(null))
                // The view goes to AppsFlyer with zero revenue in USD, since no revenue value is
                // available here.
                mAppsFlyer?.reportAdView(0f,"USD","openads")
                // createILRDParametersFor also fills mIlrdData, which dismissAds later hands to
                // the listeners.
                sendAdShowEvent(6L, createILRDParametersFor())
                sendFirebaseAdImpressionEvent(null)
                // Only the external delegate is called here; this instance's own onShown, which
                // pauses banners, is invoked by ShowAdRunnable after show.
                externalListener.onShown()
            }
        }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------

    internal fun stopShowingLoadingScreen() {
        Log.d(TAG, "stopShowingLoadingScreen:")
        // With no timer there is no loading screen up, so the timeout flag stays untouched and
        // listeners are not told.
        if (mTimerShowing == null) {
            return
        }
        // Marking the timeout keeps a later-loaded ad from showing automatically during this
        // foreground entry.
        mTimeOutPassed = true
        mTimerShowing?.let {
            it.cancel()
            mTimerShowing = null
            if (!isShowingAd) { // Don't touch banners if we're showing an already cached ad.
                for (listener in mListeners) {
                    listener.closeLoadingScreen(true)
                }
            }
        }
    }

    private fun startTimerShowingOpenAds() {
        Log.d(TAG, "startTimerShowingOpenAds")
        mAnalytics?.logEvent(4L,
            "openAdsLoadAd", null, true)
        // After 10 seconds (10 * 1000 ms) the wait ends through stopShowingLoadingScreen, unless a
        // show, a failed load or a consent form cancels the timer first.
        mTimerShowing = Timer()
        mTimerShowing?.let {
            it.schedule(object : TimerTask() {
                override fun run() {
                    mAnalytics?.logEvent(4L,
                        "openAdsReachedTimeout", null, false)
                    stopShowingLoadingScreen()
                }
            }, (10 * 1000).toLong())
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------
    private fun getConsent(): ConsentType? {
        // With no privacy service, the left side is null, which is not UNKNOWN, so null is
        // returned and isConsentReady treats consent as ready.
        if (mPrivacySettings?.getConsent() != ConsentType.UNKNOWN) {
            return mPrivacySettings?.getConsent()
        }
        return mCachedConsentMode
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------
    private fun setGlobalConsentFlags() {
        // Child-directed treatment is requested for CHILDREN and MIXED_CHILDREN audiences;
        // under-age-of-consent is requested only for consent UA.
        var tagForChildDirectedTreatment =
            mPrivacySettings?.audienceMode == AudienceMode.CHILDREN || mPrivacySettings?.audienceMode == AudienceMode.MIXED_CHILDREN

        val requestConfiguration = MobileAds.getRequestConfiguration()

        var tagForUnderAgeOfConsent = false
        if(getConsent() == ConsentType.UA) {
            tagForUnderAgeOfConsent = true
            Log.v(TAG, "addExtrasToRequest tag_for_under_age_of_consent - YES")
        }

        Log.v(TAG, "addExtrasToRequest tagForChildDirectedTreatment " + if (tagForChildDirectedTreatment) "YES" else "NO")

        // Building from the current configuration keeps its other settings, while the test device
        // list is replaced by mTestDevices.
        val newRequestConfiguration = requestConfiguration
            .toBuilder()
            .setTagForChildDirectedTreatment(if (tagForChildDirectedTreatment) TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE else TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
            .setTagForUnderAgeOfConsent(if (tagForUnderAgeOfConsent) TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE else TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
            .setTestDeviceIds(mTestDevices)
            .build()

        MobileAds.setRequestConfiguration(newRequestConfiguration)
    }

    private fun addExtrasToRequest(): AdRequest {
        val builder = AdRequest.Builder()
        var npaRdpValue = true
        var npaRdpKey = ""
        // Inside CCPA with do-not-sell on, the key is "rdp" and the value false, so rdp=1 is
        // added. Outside CCPA, consent other than NE or PA adds npa=1. With no privacy service the
        // value stays true and nothing is added.
        mPrivacySettings?.let { privacySettings ->
            if (privacySettings.isCcpaJurisdiction() || privacySettings.isCcpaDoNotSellMode()) {
                npaRdpKey = "rdp"
                npaRdpValue = !privacySettings.isCcpaDoNotSellMode()
            } else {
                npaRdpKey = "npa"
                npaRdpValue = privacySettings.getConsent() == ConsentType.NE || privacySettings.getConsent() == ConsentType.PA
            }
        }
        if (!npaRdpValue) {
            Log.v(TAG, "addExtrasToRequest " + npaRdpKey + " - 1")
            val extras = Bundle()
            extras.putString(npaRdpKey, "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        return builder.build()
    }

    private fun isConsentReady(): Boolean {
        return getConsent() != ConsentType.UNKNOWN
    }

    @Synchronized
    internal fun handleCaching(caller : String) {
        val params = JSONObject()
        params.put("caller", caller)
        mAnalytics?.logEvent(4L,
            "handleCachingCalled", params,false)

        Log.d(TAG, "handleCaching")

        // Without consent no load starts; onConsentUpdate calls back here once consent arrives.
        if(!isConsentReady()) {
            Log.d(TAG, "handleCaching - no consent yet, delaying caching.")
            return
        }

        if(mStatus == CachingAdStatus.Caching) {
            Log.d(TAG, "handleCaching - caching already.")
            return
        }

        // For example, with remote config not yet answered and no stored key, nothing loads; with
        // a stored key, loading starts at once. A refusal schedules nothing, so only a later
        // trigger retries.
        if (!isAdAvailable() && !mApplicationInBG && mConnected && mEnabled && (!mWaitForRemote || mWaitForRemote && mCachedKeyExists) && !mNoAdsPurchased) {
            cacheAd(params)
        } else {
            Log.w(TAG,
                  "handleCaching:: will not cache:\n mApplicationInBG=$mApplicationInBG\nmConnected=$mConnected" +
                  "\nmEnabled=$mEnabled\nmWaitForRemote=$mWaitForRemote\nmCachedKeyExists=$mCachedKeyExists\nmNoAdsPurchased=$mNoAdsPurchased")
        }
    }

    private fun cacheAd(callerParams : JSONObject) {
        mAnalytics?.logEvent(4L,
            "cacheAdCalled", callerParams,false)

        Log.d(TAG, "cacheAd")
        TTPBreadCrumbs.writeBreadCrumb("TTPOpenAdsImpl::cacheAd")
        // Returns with the status unchanged, so a later handleCaching can try again.
        if(TextUtils.isEmpty(mKey)) {
            Log.d(TAG, "Missing openAds key - ad will not load")
            return
        }

        val request = addExtrasToRequest()
        // Caching is set before the runnable is posted, so calls arriving in between see a load in
        // progress.
        mStatus = CachingAdStatus.Caching
        val runnable = CacheAdRunnable(this, request)
        mAppInfo.activity.runOnUiThread(runnable)
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------

    private fun popupMgrShouldShow(): Boolean {
        // Without a popup manager, showing is allowed.
        return mPopupMgr?.shouldShow(TTPsourceType.TTP_OPENADS) ?: true
    }

    private fun closeAndNotify() {
        Log.d(TAG, "closeAndNotify: ")
        // Setting the timeout stops a later load from popping an ad after listeners were told it
        // closed; listeners get null in place of impression data.
        mTimeOutPassed = true
        for (listener in mListeners) {
            listener.onClosed(null)  // Notify that the full-screen content closed.
        }
    }

    private fun canShowAd(): Boolean {
        return !isShowingAd && isAdAvailable() && popupMgrShouldShow() && !mTimeOutPassed && !mApplicationInBG
    }

    internal fun showAdIfAvailable() {
        Log.d(TAG, "showAdIfAvailable:isShowingAd=$isShowingAd, isAdAvailable=" + isAdAvailable())

        // The disabled and no-ads cases log the refusal and send onClosed, so a host waiting on
        // the ad can continue.
        if (!mEnabled) {
            Log.v(TAG, "showAdIfAvailable: will not show: enabled=$mEnabled")
            sendWillNotShowEvent()
            closeAndNotify()
            return
        }

        if (mNoAdsPurchased) {
            sendWillNotShowEvent()
            Log.d(TAG, "showAdIfAvailable: will not show:mNoAdsPurchased=$mNoAdsPurchased")
            closeAndNotify()
            return
        }

        // An empty key returns here without an event or onClosed.
        if (mKey.isNullOrEmpty()){
            Log.d(TAG, "showAdIfAvailable: will not show: missing key")
            return
        }

        // If the app open ad is already showing, do not show the ad again.
        if (canShowAd()) {
            Log.d(TAG, "showAdIfAvailable:Will show ad.")
            // Show the ad.
            Thread(ShowAdIfAvailableRunnable(this)).start()
        } else {
            // Also reached when an ad is available but blocked, for example by the popup manager;
            // then no new load starts.
            if(!isAdAvailable()) {
                Log.d(TAG, "showAdIfAvailable:Can not show ad. Try cache a new one.")
                handleCaching("showAdIfAvailable")
            }

            // Notify the listeners right away if any of the following is true:
            // 1. PopupMgr does not allow the ad.
            // 2. The timeout already passed.
            // 3. The network is not reachable.
            if (mConnected && popupMgrShouldShow() && !mTimeOutPassed) {
                // Ad couldn't be shown, but we should wait for it from the network.
                startTimerShowingOpenAds()
                // The loading screen stays up until the ad shows, the load fails, a consent form
                // appears or the 10-second timer fires. A successful load re-enters
                // showAdIfAvailable through the load callback.
                for (listener in mListeners) {
                    listener.showLoadingScreen() // Ask listener to block user and disable the UI.
                }
            } else {
                sendWillNotShowEvent()
                closeAndNotify()
            }
        }
    }

    private fun wasLoadTimeLessThanNHoursAgo(numHours: Int): Boolean {
        val dateDifference: Long = Date().time - loadTime
        // For example, with 4 hours the limit is 14,400,000 ms: an ad loaded 3 h 59 min ago
        // passes, and one loaded exactly 4 h ago does not.
        val numMilliSecondsPerHour: Long = 3600000
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    private fun isAdAvailable(): Boolean {
        return mAppOpenAd != null && wasLoadTimeLessThanNHoursAgo(4) && mStatus == CachingAdStatus.Cached
    }

    private fun dismissAds() {
        // The ad is dropped first, so availability reads false and the next handleCaching loads a
        // fresh one.
        mAppOpenAd = null
        isShowingAd = false
        mTimeOutPassed = true
        synchronized(this) {
            mStatus = CachingAdStatus.NotCached
        }
        // Listeners receive a separate copy of the impression data, and then mIlrdData is
        // replaced.
        val ilrdData = JSONObject()
        try {
            for (key in mIlrdData.keys()) {
                ilrdData.put(key, mIlrdData[key])
            }
        } catch (e : JSONException) {
            e.printStackTrace()
        }
        mPopupMgr?.onClose(TTPsourceType.TTP_OPENADS)
        for (listener in mListeners) {
            listener.onClosed(ilrdData)
        }
        mIlrdData = JSONObject()
        // Caching is refused in the background, so it is deferred to onResume through
        // mShouldCacheNewAd.
        if(mApplicationInBG) {
            mShouldCacheNewAd = true
        } else {
            handleCaching("dismissAds")
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------
    override fun onReceivedTTID(ttid : String?) {
    }

    override fun onConsentUpdate() {
        Log.d(TAG, "onConsentUpdate: ")
        // The stored consent string lets a later cold start cache early. Adapters and global flags
        // are updated before handleCaching, so the request uses the new flags.
        mLocalStorage.setString("openAdsCachedConsent", mPrivacySettings?.getConsentStr())
        TTPUtils.loadAdditionalAdaptersIfNeeded(mPrivacySettings, mAppInfo, "TTPOpenAdsImpl:onConsentUpdate")
        setGlobalConsentFlags()
        handleCaching("onConsentUpdate")
    }

    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d(TAG, "onRemoteConfigReady:parameters=$parameters")

        // A null parameter set leaves key and enabled state as they are but still ends the wait
        // below.
        if (parameters != null) {
            val key = parameters.optString("appOpenAdMobKey")
            // A non-blank key replaces the current one and is stored for later launches; a blank
            // one only deletes the stored key, and mKey keeps its prior value.
            if (!key.isNullOrBlank()) {
                mKey = key
                mLocalStorage.setString("openAdsCachedKey", key)
            } else {
                mCachedKeyExists = false
                mLocalStorage.delete("openAdsCachedKey")
            }
            val isDisableAllAds = parameters.optBoolean("disableAds", false)
            mLocalStorage.setBoolean("TTPOpenAdsDisableAllAds", isDisableAllAds)
            changeEnabledStatus(isDisableAllAds)
            if (!mEnabled)
                Log.v(TAG, "disabling due to remote configuration")
        }
        Log.v(TAG, "onRemoteConfigUpdate: key = $mKey")
        // The wait is cleared before handleCaching, so this call is allowed to load.
        mWaitForRemote = false
        handleCaching("onRemoteConfigReady")
    }

    override fun noAdsPurchased(value : Boolean) {
        Log.d(TAG, "noAdsPurchased:value=$value")
        mNoAdsPurchased = value
        // Only a false value restarts caching; a purchase blocks later loads and shows through the
        // flag checks but keeps any cached ad.
        if (!mNoAdsPurchased) {
            handleCaching("noAdsPurchased")
        } else {
            Log.v(TAG, "disabling OpenAds service due to noAds purchase")
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------
    override fun onLoaded() {
    }

    /**
     * This instance's share of listener events: pause banners and notify the popup manager while
     * an ad or loading screen is up, and resume on close.
     */
    override fun onShown() {
        mPopupMgr?.onShow(TTPsourceType.TTP_OPENADS)
        mBannersNotifier?.requestBannerAction(BannersNotifier.Action.PAUSE, TTPOpenAdsImpl::class.java.simpleName)
    }

    override fun onShowFailed() {
        mPopupMgr?.onShowFailed(TTPsourceType.TTP_OPENADS)
    }

    override fun onClosed(ilrdData: JSONObject?) {
        mBannersNotifier?.requestBannerAction(BannersNotifier.Action.RESUME, TTPOpenAdsImpl::class.java.simpleName)
    }

    override fun showLoadingScreen() {
        mPopupMgr?.onShow(TTPsourceType.TTP_LOADING_SCREEN)
        mBannersNotifier?.requestBannerAction(BannersNotifier.Action.PAUSE, TTPOpenAdsImpl::class.java.simpleName)
    }

    /**
     * A false result leaves the popup manager and banners untouched; this class only ever passes
     * true.
     */
    override fun closeLoadingScreen(result: Boolean) {
        if (result) {
            mPopupMgr?.onClose(TTPsourceType.TTP_LOADING_SCREEN)
            mBannersNotifier?.requestBannerAction(BannersNotifier.Action.RESUME, TTPOpenAdsImpl::class.java.simpleName)
        }
    }
    //-----------------------------------------------------------------------------------------------------------------------------------------------------
    private fun sendWillNotShowEvent() {
        // Flags are read at call time; callers run closeAndNotify after this, so the timeout it
        // sets is not reflected here.
        val params = JSONObject()
        params.put("noAdsPurchased", mNoAdsPurchased)
        params.put("timeoutPassed", mTimeOutPassed)
        params.put("popUpMgrDidntAllow", !popupMgrShouldShow())
        params.put("notConnected", !mConnected)
        params.put("enabled", mEnabled)
        mAnalytics?.logEvent(4L, "openAdsWillNotShow", params, false)
    }

    /**
     * As a getter, each read builds a fresh object, so sendAdShowEvent can add keys without
     * affecting other reads.
     */
    private val adShowEventParams: JSONObject
        get() {
            val params = JSONObject()
            try {
                params.put("location","NA")
                params.put("adProvider", mAdNetwork ?: "admob-unknown")
                params.put("adStatus", "SHOWN")
                params.put("adType", "APP_OPEN")
                params.put("rvShown", 0)
                params.put("interShown", 0)
                params.put("bannerShown", 0)
                params.put("openAdShown", 1)
                params.put("rewardedInterShown",0)
                params.put("incentivizedAd",false)
                // ecpm is 0 when no ECPM service is registered.
                params.put("ecpm", if (mEcpm != null) mEcpm.getECPM(TTPMonetizationType.TTP_OPEN_ADS) else 0)
            } catch (e: JSONException) {
                Log.e(TAG, "failed to create params for adShow event. exception - $e")
                e.printStackTrace()
            }

            return params
        }

    private fun createFirebaseAdImpressionEvent(adValue: AdValue?): JSONObject {
        val params = JSONObject()
        // For example, valueMicros 1,500,000 gives 1.5. Every call in this class passes null, so
        // value and currency are "NA".
        val value = if (adValue == null) "NA" else adValue.valueMicros.toDouble() / 1000000
        try {
            params.put("value", value)
            params.put("currency", adValue?.currencyCode ?: "NA")
            params.put("ad_format", "appopen")
            params.put("ad_platform", "admob")
            params.put("ad_source", mAdNetwork ?: "admob-unknown")
            params.put("ad_unit_name", "NA")
        } catch (e: JSONException) {
            Log.e(TAG, "createFirebaseAdImpressionEvent: can't create event params")
            e.printStackTrace()
        }
        return params
    }

    private fun createILRDParametersFor() : JSONObject {
        val ilrdExtraParams = JSONObject()
        // With no ad, an empty object is returned and mIlrdData keeps its old contents.
        if (mAppOpenAd == null) {
            return ilrdExtraParams
        }
        try {
            // Reset per impression: the "ilrd_" keys go into the adShow event, and the unprefixed
            // keys go to listeners on close.
            mIlrdData = JSONObject()
            mAppOpenAd?.let  {
                ilrdExtraParams.put("network", mAdNetwork ?: "admob-unknown")
                mIlrdData.put("network", mAdNetwork ?: "admob-unknown")
            }
            ilrdExtraParams.put("ilrd_publisher_revenue", "NA")
            ilrdExtraParams.put("ilrd_currency", "NA")
            ilrdExtraParams.put("ilrd_precision", "NA")
            mIlrdData.put("revenue", "NA")
            mIlrdData.put("currency", "NA")
            mIlrdData.put("precision", "NA")
        } catch (e: JSONException) {
            Log.e(TAG, "failed to create ILRD params. exception - $e")
            e.printStackTrace()
        }
        return ilrdExtraParams
    }

    private fun sendAdShowEvent(targets : Long, additionalParameters: JSONObject?) {
        val params = adShowEventParams
        additionalParameters?.let { data ->
            for (key in data.keys()) {
                try {
                    params.put(key, data[key])
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        mAnalytics?.logEvent(targets, "adShow", params,false,true)
    }

    private fun sendFirebaseAdImpressionEvent(adValue: AdValue?) {
        mAnalytics?.logEvent(4L,
            "ad_impression", createFirebaseAdImpressionEvent(adValue), false, true)
    }

    private fun sendUiInteractionEvent(type: String) {
        val params = JSONObject()
        try {
            params.put("UIAction", type)
            params.put("UILocation", "NA")
            params.put("UIName", "openAds")
            params.put("UIType", "Popup")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        mAnalytics?.logEvent(6L, "uiInteraction", params,false,true)
    }

    internal fun sendAdRequestEvent() {
        try {
            val params = JSONObject()
            params.put("adType", "APP_OPEN")
            mAnalytics?.logEvent(4L,
                "adRequest", params,false,true)
        } catch (e: JSONException) {
            Log.e(TAG, "failed to sendAdRequestEvent to log openAd. exception -$e")
            e.printStackTrace()
        }
    }

    private fun logAnalytics(type: String?) {
        if(type == null)
            return
        mAnalytics?.let {
            try {
                // Only the four named types log anything; the impression and click types also add
                // a location. This class calls it only for impressions.
                if (type == "OpenAds Ad Request") {
                    it.logEvent(1L,
                        type, null, false,true)
                }
                val eventData = JSONObject()
                eventData.put("adProvider", mAdNetwork ?: "admob-unknown")
                if (type == "OpenAds Ad Is Ready") {
                    it.logEvent(1L,
                        type, eventData,false,true)
                }
                if (type == "OpenAds Ad Impression" || type == "OpenAds Ad Click" ) {
                    eventData.put("location", "NA")
                    it.logEvent(1L,
                        type, eventData,false,true)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    internal fun sendAdReadyEvent(isReady: Boolean) {
        // With no analytics service, nothing is built or sent.
        if(mAnalytics == null) {
            return
        }
        try {
            val eventData = JSONObject()
            eventData.put("adProvider", mAdNetwork ?: "admob-unknown")
            eventData.put("adType", "APP_OPEN")
            eventData.put("isReady", isReady)
            mAnalytics.logEvent(4L,
                "adIsReady", eventData,false,true)
        } catch (e: JSONException) {
            Log.e(TAG, "failed to sendAdReadyEvent to log open ads. exception -$e")
            e.printStackTrace()
        }
    }

    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion(BuildConfig.VERSION_NAME)
    }

    companion object {
        internal const val TAG = "TTPOpenAdsImpl"
    }
}

/**
 * Remote config keys this service registers for in init; onRemoteConfigReady reads the same two
 * keys.
 */
private val mRemoteParametersSet: HashSet<String> = hashSetOf("appOpenAdMobKey", "disableAds")
