/*
 * Builds a Robolectric host for the plug-in tests: a GameActivity plus a service map whose
 * services append one line to a shared calls list for each call a plug-in makes. The services
 * answer from mutable fields that a test may change at any point, and they keep each listener a
 * plug-in registers so the test can fire it. The Unity, remote-config and billing services are
 * added only when the constructor flag asks for them. Tests move time with idle and awaitCall,
 * which run the main looper, and change connectivity with connectivityChanged, which broadcasts as
 * the system does.
 */
package com.privotec.ttplugins

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsDelegate
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsDelegate
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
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
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The game: records what the native delegates hand on to it.
 */
class GameActivity : Activity(), TTPOpenAdsDelegate, TTPRewardedInterstitialsDelegate {
    /**
     * TestHost swaps in its own list, so game callbacks and service calls land in one ordered
     * list; CopyOnWriteArrayList lets other threads add lines while a test iterates.
     */
    var calls: MutableList<String> = CopyOnWriteArrayList()

    override fun onLoaded() { calls.add("game.onLoaded") }
    override fun onShown() { calls.add("game.onShown") }
    override fun onShowFailed() { calls.add("game.onShowFailed") }
    /**
     * A null ilrdData is recorded as the text null, which the open-ads refusal test looks for.
     */
    override fun onClosed(ilrdData: JSONObject?) { calls.add("game.onClosed $ilrdData") }
    override fun showLoadingScreen() { calls.add("game.showLoadingScreen") }
    override fun closeLoadingScreen(result: Boolean) { calls.add("game.closeLoadingScreen $result") }
    override fun onClosedWithResult(ilrdData: JSONObject?) { calls.add("game.onClosedWithResult $ilrdData") }
    override fun adIsReady() { calls.add("game.adIsReady") }
    override fun adIsNotReady() { calls.add("game.adIsNotReady") }
}

/**
 * The host's part in the tests: the service map with the host's services, each recording, as one
 * line in calls, every call that the plug-ins make into it. The test sets their answers.
 */
class TestHost(unity: Boolean = false, remoteConfigEnabled: Boolean = false, billing: Boolean = false) {
    /**
     * The one list that every recorded call is appended to; tests match its lines by prefix or by
     * whole text.
     */
    val calls: MutableList<String> = CopyOnWriteArrayList()
    val activity: GameActivity = Robolectric.buildActivity(GameActivity::class.java).setup().get().also { it.calls = calls }
    val lifeCycle = TTPAppLifeCycleMgr()
    /**
     * Tests read it to check what a plug-in stored; a second TestHost in the same test sees the
     * same stored values, and the next-launch cases rely on that.
     */
    val storage = TTPLocalStorage(activity)
    /**
     * Tests overwrite the ad keys in this object before constructing a plug-in; testDevices is
     * expected to reach the SDK's request configuration.
     */
    val config = JSONObject("""{"openads": {"appOpenAdMobKey": "ca-app-pub-1/1"},
        "rewardedInterstitials": {"rewardedInterAdMobKey": "ca-app-pub-1/2"}, "testDevices": ["device-1"]}""")

    /**
     * With PA consent, the open-ads test expects a request with no AdMob extras bundle.
     */
    var consent = ConsentType.PA
    var audienceMode = AudienceMode.NON_CHILDREN
    var ccpa = false
    var doNotSell = false
    /**
     * Returned by shouldShow on every call, so a test can refuse a show halfway through.
     */
    var popupAllows = true
    var noAdsBought = false
    /**
     * The listener fields are filled only when a plug-in registers; tests that use !! on them
     * depend on that registration having happened.
     */
    var remoteListener: RemoteConfig.Listener? = null
    var noAdsListener: TTPNoAdsItemPurchased? = null
    var consentListener: TTIDProvider.Listener? = null
    var consentFormListener: PrivacySettings.ConsentFormListener? = null

    val map = TTPServiceManager.ServiceMap().apply {
        setService(TTPAppInfo::class.java, TTPAppInfo(activity))
        setService(TTPAppLifeCycleMgr::class.java, lifeCycle)
        setService(TTPLocalStorage::class.java, storage)
        setService(TTPConfiguration::class.java, TTPConfiguration(config))
        setService(Analytics::class.java, object : Analytics {
            override fun logEvent(targets: Long, eventName: String, params: JSONObject?, endable: Boolean, postable: Boolean) {
                // The line reads "event <targets> <name> <params> endable=<flag>", with null
                // params printed as null; the tests' event and ready helpers parse this layout.
                calls.add("event $targets $eventName $params endable=$endable")
            }
            override fun endLogEvent(eventName: String, params: JSONObject?) { calls.add("endEvent $eventName $params") }
        })
        setService(AppsFlyer::class.java, object : AppsFlyer {
            override fun reportAdView(revenue: Float, currency: String, adType: String) {
                calls.add("appsFlyer $revenue $currency $adType")
            }
        })
        setService(BannersNotifier::class.java, object : BannersNotifier {
            // Only the action is recorded; the requester is dropped.
            override fun requestBannerAction(action: BannersNotifier.Action, requester: String?) { calls.add("banners $action") }
        })
        setService(ECPMService::class.java, object : ECPMService {
            // A fixed eCPM answer for every monetization type.
            override fun getECPM(type: TTPMonetizationType) = 2.5
        })
        setService(PopupMgr::class.java, object : PopupMgr {
            // Reads popupAllows at call time; the other four methods only record the source.
            override fun shouldShow(source: TTPsourceType) = popupAllows
            override fun onRequestShow(source: TTPsourceType) { calls.add("popup.onRequestShow $source") }
            override fun onShow(source: TTPsourceType) { calls.add("popup.onShow $source") }
            override fun onShowFailed(source: TTPsourceType) { calls.add("popup.onShowFailed $source") }
            override fun onClose(source: TTPsourceType) { calls.add("popup.onClose $source") }
        })
        // One object serves both PrivacySettings and TTIDProvider but is registered only under
        // PrivacySettings; the consent tests rely on registerToTTID storing its listener here.
        setService(PrivacySettings::class.java, object : PrivacySettings, TTIDProvider {
            // Each getter reads the host's field at call time, so changing consent followed by
            // onConsentUpdate changes what the plug-in sees next.
            override fun getConsent(): ConsentType = this@TestHost.consent
            override fun getConsentStr(): String = this@TestHost.consent.name
            override fun getAudienceMode(): AudienceMode = this@TestHost.audienceMode
            override fun getVersion() = "2.0"
            override fun isCcpaJurisdiction() = ccpa
            override fun isCcpaDoNotSellMode() = doNotSell
            override fun addConsentFormListener(listener: PrivacySettings.ConsentFormListener) { consentFormListener = listener }
            override fun registerToTTID(listener: TTIDProvider.Listener) { consentListener = listener }
        })
        // Without this flag the map holds no RemoteConfig, and remoteListener stays null.
        if (remoteConfigEnabled) setService(RemoteConfig::class.java, object : RemoteConfig {
            override val isEnabled = true
            override fun addListener(listener: RemoteConfig.Listener, parameters: Set<String>) {
                remoteListener = listener
                calls.add("remoteConfig.addListener ${parameters.sorted()}")
            }
        })
        if (billing) setService(Billing::class.java, object : Billing {
            // A getter, so a change to noAdsBought applies to the next check.
            override val isNoAdsItemPurchased get() = noAdsBought
            override fun registerNoAdsItemPurchasedListener(listener: TTPNoAdsItemPurchased) { noAdsListener = listener }
        })
        // With this service present the tests expect the Unity delegates, so game.* lines stop
        // appearing.
        if (unity) setService(TTPUnityMessenger::class.java, object : TTPUnityMessenger {
            override fun sendMessage(method: String, data: String) { calls.add("unity $method $data") }
        })
    }

    /**
     * getSystemService returns a nullable type; the !! asserts that Robolectric provides the
     * manager.
     */
    private val connectivityManager = activity.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Captured once, at the state Robolectric starts with, so connectivityChanged(true) can
     * restore it after a false call has set it to null.
     */
    private val onlineInfo = connectivityManager.activeNetworkInfo

    /** Runs what waits on the main looper: the ad SDK's answers and the UI-thread work. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until a call starting with [prefix] is recorded, for up to [seconds]. */
    fun awaitCall(prefix: String, seconds: Long = 5): Boolean {
        // seconds is turned into a wall-clock deadline, for example 5 gives 5000 ms.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // Idles before each check, so what the plug-ins posted runs first and can record its
            // line.
            idle()
            if (calls.any { it.startsWith(prefix) }) return true
            // The sleep lets threads other than the main looper, such as timers, make progress
            // between checks.
            Thread.sleep(20)
        }
        // Reached only after the deadline passes with no matching line.
        return false
    }

    /**
     * Counts lines starting with prefix, so "event 4 adIsReady" also counts lines whose params
     * differ.
     */
    fun count(prefix: String) = calls.count { it.startsWith(prefix) }

    /** Tells the plug-ins of connectivity as the system does: a broadcast after they start. */
    fun connectivityChanged(connected: Boolean) {
        // Disconnected is modeled as no active network info.
        shadowOf(connectivityManager).setActiveNetworkInfo(if (connected) onlineInfo else null)
        // The plug-ins learn of the change only from this broadcast, not from the new network info
        // alone.
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Idles so the receivers and what they post run before the call returns.
        idle()
    }
}
