/*
 * Drives TTPRewardedInterstitialsImpl through TestHost: AdMob start-up, consent forwarding,
 * readiness, show and close with or without reward, paid events, the popup's timed event, remote
 * config, and retries after failure. start builds an instance, then idles and reports
 * connectivity, which lets caching begin. event reads the params of the latest event line with a
 * given name, and logs counts exact log messages under the implementation's tag.
 */
package com.privotec.ttplugins.tt_plugins_rewardedinterstitials

import android.os.Looper
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.MobileAds
import com.privotec.ttplugins.TestHost
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.enums.AudienceMode
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TTPRewardedInterstitialsImplTest {

    private fun start(host: TestHost, key: String? = null): TTPRewardedInterstitialsImpl {
        key?.let { host.config.getJSONObject("rewardedInterstitials").put("rewardedInterAdMobKey", it) }
        // The idle runs the constructor's posted work before connectivity is reported; the
        // broadcast then starts caching.
        return TTPRewardedInterstitialsImpl(host.map, host.config).also { host.idle(); host.connectivityChanged(true) }
    }

    private fun logs(msg: String) = ShadowLog.getLogsForTag("TTPRewardedInterImpl").count { it.msg == msg }
    /**
     * For "event 4 adIsReady {\"isReady\":true} endable=false" it returns {"isReady":true}; only
     * lines whose params are not null match, because of the " {" search.
     */
    private fun event(host: TestHost, name: String) = JSONObject(host.calls.last { it.contains(" $name {") }
        .substringAfter("$name ").substringBefore(" endable="))

    @Test
    fun startInitialisesAdMobOnceForwardsConsentAndCachesOnceConnected() {
        val host = TestHost()
        val second = TestHost()
        start(host)
        start(second)
        // AdMob initialisation is logged at most once across both hosts.
        assertTrue(logs("initAdmob: AdMob initialization complete") <= 1)
        assertTrue(host.awaitCall("game.adIsReady") && second.awaitCall("game.adIsReady"))
        // PA consent forwards hitServer true, underAgeOfConsent false and hasConsent true.
        assertEquals("""{"hitServer":true,"underAgeOfConsent":false,"version":"2.0","hasConsent":true,"isCcpaJurisdiction":false}""",
            event(host, "rewardedInterConsentForwarded").toString())
        assertEquals(true, event(host, "Rewarded Interstitials Ad Is Ready").get("Ad Is Ready"))
        assertEquals(true, event(host, "adIsReady").get("isReady"))
    }

    @Test
    fun isReadyNeedsALoadedAdAConnectionThePopupManagerAndNoAdsUnlessForced() {
        val host = TestHost(billing = true)
        val rewarded = TTPRewardedInterstitialsImpl(host.map, host.config)
        host.idle()
        // Not ready before any connectivity report, even when forced.
        assertFalse(rewarded.isReady(true))
        host.connectivityChanged(true)
        assertTrue(host.awaitCall("game.adIsReady") && rewarded.isReady(false))
        host.connectivityChanged(false)
        // Losing connectivity makes the loaded ad not ready.
        assertFalse(rewarded.isReady(true))
        host.connectivityChanged(true)
        host.popupAllows = false
        // A popup-manager refusal makes it not ready.
        assertFalse(rewarded.isReady(true))
        host.popupAllows = true
        host.noAdsListener!!.noAdsPurchased(true)
        // After no-ads is bought, only isReady(true) still reports ready.
        assertFalse(rewarded.isReady(false))
        assertTrue(rewarded.isReady(true))
    }

    @Test
    fun showPausesBannersRewardsOnCloseAndRequestsTheNextAdASecondLater() {
        val host = TestHost()
        val rewarded = start(host)
        assertTrue(host.awaitCall("game.adIsReady"))
        host.calls.clear()
        assertTrue(rewarded.show("shop", false))
        assertTrue(host.awaitCall("game.onClosedWithResult"))
        // Strips the JSON so lines compare by name; subList skips the first recorded line.
        val calls = host.calls.map { it.substringBefore(" {") }
        assertEquals(listOf("popup.onRequestShow TTP_REWARDED_INTERSTITIAL", "popup.onShow TTP_REWARDED_INTERSTITIAL", "banners PAUSE"),
            calls.subList(1, 4))
        // The game hears adIsNotReady before onShown.
        assertTrue(calls.indexOf("game.adIsNotReady") in 0 until calls.indexOf("game.onShown"))
        assertTrue(host.calls.contains("game.onClosedWithResult {\"shouldReward\":true,\"network\":\"admob\"}"))
        // The location passed to show is reported in all three events.
        for (name in listOf("Reward Achieved", "View", "Complete View")) assertEquals("shop", event(host, "Rewarded Interstitials $name").get("location"))
        assertTrue(calls.containsAll(listOf("event 6 adClosed", "banners RESUME")))
        // No new request at close; one second of main-looper time later, exactly one.
        assertEquals(0, host.count("event 4 adRequest"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, host.count("event 4 adRequest"))
    }

    @Test
    fun aCloseWithoutRewardAndAFailedShowHandFalseToUnityAndShowWithoutAdReturnsFalse() {
        val host = TestHost(unity = true)
        val rewarded = start(host)
        assertTrue(host.awaitCall("unity OnRewardedInterstitialsAdIsReady"))
        // Shows the ad directly through the SDK with an empty reward handler, so its close carries
        // no reward, and show() then finds the ad used.
        rewarded.mRewardedInterstitialAd!!.show(host.activity) {}
        assertTrue(rewarded.show("shop", false))
        host.idle()
        val closed = "unity OnRewardedInterstitialsClosed {\"shouldReward\":false"
        // First the close without reward, with network admob, then the failed show's close, with
        // no network.
        assertEquals(listOf("$closed,\"network\":\"admob\"}", "$closed}"), host.calls.filter { it.startsWith(closed) })
        // Each of the two closes resumes banners.
        assertEquals(2, host.count("banners RESUME"))
        val requests = host.count("popup.onRequestShow")
        // With no ad, show returns false and does not ask the popup manager.
        assertFalse(rewarded.show("shop", false))
        assertEquals(requests, host.count("popup.onRequestShow"))
    }

    @Test
    fun paidEventReportsTheViewTheRevenueAndTheImpression() {
        val host = TestHost()
        val rewarded = start(host)
        assertTrue(host.awaitCall("game.adIsReady"))
        // 1500 micros is 0.0015 USD.
        rewarded.mRewardedInterstitialAd!!.onPaidEventListener.onPaidEvent(AdValue(AdValue.PrecisionType.ESTIMATED, "USD", 1500))
        assertTrue(host.calls.contains("appsFlyer 0.0 USD rewardedinter"))
        val shows = host.calls.filter { it.startsWith("event ") && it.contains(" adShow ") }
        // The adShow event is logged twice, with targets 4 and then 2; only the first carries the
        // network.
        assertEquals(listOf("4", "2"), shows.map { it.split(" ")[1] })
        for ((i, show) in shows.withIndex()) JSONObject(show.substringAfter("adShow ").substringBefore(" endable=")).run {
            assertEquals(0.0015, getDouble("ilrd_publisher_revenue"), 1e-9)
            assertEquals("USD ESTIMATED", getString("ilrd_currency") + " " + getString("ilrd_precision"))
            assertEquals(if (i == 0) "admob" else null, opt("network"))
        }
        // The ad_impression value is the same 0.0015.
        assertEquals(0.0015, event(host, "ad_impression").getDouble("value"), 1e-9)
    }

    @Test
    fun popupShownStartsTheTimedEventThatCancelOrShowEnds() {
        val host = TestHost()
        val rewarded = TTPRewardedInterstitialsImpl(host.map, host.config)
        host.idle()
        host.calls.clear()
        rewarded.popupShown()
        rewarded.popupCancelled()
        rewarded.popupShown()
        assertFalse(rewarded.show("shop", false))
        // popupShown pauses banners and starts a timed event; popupCancelled ends it with
        // cancelled true.
        assertEquals(listOf("popup.onShow TTP_REWARDED_INTERSTITIAL_POPUP", "banners PAUSE", "event 4 rvInterPopupShown null endable=true",
            "popup.onClose TTP_REWARDED_INTERSTITIAL_POPUP", "banners RESUME", "endEvent rvInterPopupShown {\"cancelled\":true}"),
            host.calls.subList(0, 6))
        // A show that fails after the popup ends the event with cancelled false.
        assertEquals("endEvent rvInterPopupShown {\"cancelled\":false}", host.calls.last())
    }

    @Test
    fun remoteConfigHoldsCachingUntilReadyThenAppliesKeyAndDisable() {
        val cases = listOf("""{"rewardedInterAdMobKey":"ca-app-pub-9/9"}""" to true, """{"disableAds":true}""" to false,
            """{"rewardedInterAdMobKey":"disable"}""" to false, null to true)
        for ((i, case) in cases.withIndex()) {
            val host = TestHost(remoteConfigEnabled = true)
            // Only the first case uses bad-key, so its load can succeed only with the remote key.
            start(host, if (i == 0) "bad-key" else null)
            // No request until remote config answers.
            assertEquals(0, host.count("event 4 adRequest"))
            host.remoteListener!!.onRemoteConfigReady(case.first?.let { JSONObject(it) })
            host.idle()
            val caches = case.second
            // The case's JSON is the failure message, and it names the case that failed.
            assertEquals(case.first, listOf(caches, caches), listOf(host.count("event 4 adRequest") == 1, host.calls.contains("game.adIsReady")))
        }
    }

    @Test
    fun loadFailureRetriesOnlyInForegroundAndConnectivityTellsReadiness() {
        val host = TestHost()
        val failing = start(host, "bad-key")
        assertTrue(host.calls.contains("game.adIsNotReady"))
        // A failure in foreground sets a retry timer.
        assertNotNull(failing.mTimer)
        host.lifeCycle.onPaused()
        // Pausing clears it.
        assertNull(failing.mTimer)
        host.lifeCycle.onResume(TTPSessionMgr.SessionState.RESUME)
        host.lifeCycle.onPaused()
        host.idle()
        // The second failure, handled in background, is reported with adProvider admob-unknown and
        // sets no timer.
        assertEquals(2, host.count("event 1 Rewarded Interstitials Ad Is Ready {\"adProvider\":\"admob-unknown\",\"Ad Is Ready\":false}"))
        assertNull(failing.mTimer)
        val other = TestHost()
        start(other)
        assertTrue(other.awaitCall("game.adIsReady"))
        other.calls.clear()
        other.connectivityChanged(false)
        other.connectivityChanged(true)
        // A drop and a return of connectivity report not ready, then ready.
        assertEquals(listOf("game.adIsNotReady", "game.adIsReady"), other.calls.filter { it.startsWith("game.") })
    }

    @Test
    fun consentUpdateForwardsFlagsAndReleasesCachingToTheUnityDelegate() {
        val host = TestHost(unity = true)
        host.consent = ConsentType.UNKNOWN
        val rewarded = start(host)
        // UNKNOWN consent holds both the request and the consent forwarding.
        assertEquals(0, host.count("event 4 adRequest") + host.count("event 4 rewardedInterConsentForwarded"))
        host.consent = ConsentType.UA
        host.audienceMode = AudienceMode.CHILDREN
        host.consentListener!!.onConsentUpdate()
        assertTrue(host.awaitCall("unity OnRewardedInterstitialsAdIsReady"))
        // UA with CHILDREN forwards hitServer false and underAgeOfConsent true.
        assertEquals("""{"hitServer":false,"underAgeOfConsent":true,"version":"2.0","hasConsent":true,"isCcpaJurisdiction":false}""",
            event(host, "rewardedInterConsentForwarded").toString())
        MobileAds.getRequestConfiguration().run {
            // Both tags are set, and the test devices come from the config.
            assertEquals(listOf(1, 1, listOf("device-1")), listOf(tagForChildDirectedTreatment, tagForUnderAgeOfConsent, testDeviceIds))
        }
        host.consent = ConsentType.NE
        host.audienceMode = AudienceMode.MIXED_CHILDREN
        host.ccpa = true
        host.consentListener!!.onConsentUpdate()
        assertEquals("""{"hitServer":true,"underAgeOfConsent":false,"version":"2.0","hasConsent":false,"isCcpaJurisdiction":true}""",
            event(host, "rewardedInterConsentForwarded").toString())
        // NE with MIXED_CHILDREN and CCPA gives child-directed without under age of consent.
        MobileAds.getRequestConfiguration().run { assertEquals(listOf(1, 0), listOf(tagForChildDirectedTreatment, tagForUnderAgeOfConsent)) }
        // With Unity present, the game activity receives no callbacks.
        assertTrue(host.calls.none { it.startsWith("game.") })
        assertEquals("1.0.0", rewarded.getServiceVersion())
    }
}
