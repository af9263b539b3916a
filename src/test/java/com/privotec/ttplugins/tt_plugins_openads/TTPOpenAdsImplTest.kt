/*
 * Drives TTPOpenAdsImpl through TestHost and checks the calls it records. The tests cover the
 * loading screen and its timeout, the reasons it refuses to show, a close while in background,
 * load failures and their retry timer, the remote and stored key, consent handling and the Unity
 * delegate. Each instance is built through open, which records it so @After can cancel its timers.
 * Many steps depend on when the main looper runs, since the ad SDK's answers and the UI-thread
 * work wait there until idle or runOneTask.
 */
package com.privotec.ttplugins.tt_plugins_openads

import android.os.Looper
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.privotec.ttplugins.TestHost
import com.privotec.ttplugins.ttpcore.TTPSessionMgr.SessionState.APP_START
import com.privotec.ttplugins.ttpcore.TTPSessionMgr.SessionState.RESUME
import com.privotec.ttplugins.ttpcore.enums.AudienceMode
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TTPOpenAdsImplTest {
    /**
     * Every instance a test makes, so stopTimers can reach each one.
     */
    private val made = mutableListOf<TTPOpenAdsImpl>()
    private fun open(h: TestHost, key: String? = null): TTPOpenAdsImpl {
        // The key is written into the host's shared config before construction; an empty string
        // exercises the missing-key path.
        key?.let { h.config.getJSONObject("openads").put("appOpenAdMobKey", it) }
        return TTPOpenAdsImpl(h.map, h.config).also { made += it }
    }
    /**
     * Counts adIsReady events whose params hold isReady equal to r, for example "\"isReady\":true"
     * when r is true.
     */
    private fun ready(h: TestHost, r: Boolean) = h.calls.count { it.startsWith("event 4 adIsReady") && it.contains("\"isReady\":$r") }
    private fun loaded(h: TestHost) = ready(h, true) > 0 && ready(h, false) == 0 // an ad loaded before any start shows and is replaced
    /**
     * The ILRD that the tests expect on close when no paid event has arrived: network admob, with
     * NA in the other fields.
     */
    private val ilrd = "{\"network\":\"admob\",\"revenue\":\"NA\",\"currency\":\"NA\",\"precision\":\"NA\"}"

    /**
     * Cancels each caching timer and loading screen, so no timer fires into a later test.
     */
    @After fun stopTimers() = made.forEach { it.mTimerCaching?.cancel(); it.stopShowingLoadingScreen() }

    @Test fun timeoutClosesTheLoadingScreenAndTheLateAdWaitsForTheNextStart() {
        val h = TestHost()
        open(h)
        h.lifeCycle.onStart() // the load answer waits on the main looper, so the 10 s pass first
        // These lines are recorded during onStart itself, before any idle.
        assertTrue(h.calls.containsAll(listOf("popup.onShow TTP_LOADING_SCREEN", "banners PAUSE")))
        // A 12 s bound covers the 10 s timeout. The loop sleeps without idling the main looper, so
        // the popup close it waits for has to be recorded off that looper.
        val end = System.currentTimeMillis() + 12_000
        while (!h.calls.contains("popup.onClose TTP_LOADING_SCREEN") && System.currentTimeMillis() < end) Thread.sleep(20)
        // Runs the game callbacks that the native delegate posted to the UI thread.
        h.idle()
        assertTrue(h.calls.containsAll(listOf("game.showLoadingScreen", "game.closeLoadingScreen true", "banners RESUME")))
        // The ad loads once the looper idles after the timeout, but the assertion at 543 shows it
        // is not displayed.
        assertEquals(1, ready(h, true))
        assertEquals(0, h.count("game.onShown"))
        h.lifeCycle.onResume(APP_START)
        assertTrue(h.awaitCall("game.onShown"))
    }

    @Test fun willNotShowWhenDisabledNoAdsBoughtOrRefused_andAnEmptyKeyDoesNothing() {
        // Each refusal is expected to give exactly one openAdsWillNotShow event, one banner
        // resume, a close to the game with null ILRD, and no popup at all.
        fun refuses(h: TestHost, prep: () -> Unit = {}) {
            open(h); prep(); h.lifeCycle.onStart()
            assertEquals(listOf(1, 1), listOf(h.count("event 4 openAdsWillNotShow"), h.count("banners RESUME")))
            h.idle()
            assertTrue(h.calls.contains("game.onClosed null"))
            assertEquals(0, h.count("popup.onShow"))
        }
        refuses(TestHost(billing = true).apply { noAdsBought = true })
        val b = TestHost(billing = true)
        // The no-ads purchase arrives through the registered listener after construction but
        // before the start.
        refuses(b) { b.noAdsListener!!.noAdsPurchased(true) }
        refuses(TestHost().apply { popupAllows = false })
        val e = TestHost()
        // An empty key: no request, popup or game callback is expected even after start and
        // connectivity, only the log line.
        open(e, "")
        e.lifeCycle.onStart()
        e.connectivityChanged(true)
        assertEquals(0, e.count("event 4 adRequest") + e.count("popup.onShow") + e.count("game."))
        assertTrue(ShadowLog.getLogsForTag(TTPOpenAdsImpl.TAG).any { it.msg.startsWith("Missing openAds key") })
        val r = TestHost(remoteConfigEnabled = true)
        // A remote disableAds refuses in the same way as a local refusal.
        refuses(r) { r.remoteListener!!.onRemoteConfigReady(JSONObject("""{"disableAds":true}""")) }
        val k = TestHost(remoteConfigEnabled = true)
        refuses(k) { k.remoteListener!!.onRemoteConfigReady(JSONObject("""{"appOpenAdMobKey":"disable"}""")) }
    }

    @Test fun closeHandsOnIlrdResumesBannersAndCachesTheNext_atResumeWhenClosedInBackground() {
        val h = TestHost(unity = true)
        open(h)
        h.lifeCycle.onStart()
        // Runs one task at a time until the ad reports ready, so the pause below lands before the
        // show work runs.
        while (h.count("event 4 adIsReady") == 0) shadowOf(Looper.getMainLooper()).runOneTask()
        h.lifeCycle.onPaused() // the ad is on its way to the screen and is closed in background
        assertTrue(h.awaitCall("unity OnOpenAdsClosed $ilrd"))
        // The popup close is expected before the last banner resume.
        assertTrue(h.calls.indexOf("popup.onClose TTP_OPENADS") < h.calls.lastIndexOf("banners RESUME"))
        // Still a single request, so a close in background does not start the next load.
        assertEquals(1, h.count("event 4 adRequest"))
        // The next load starts at this resume; after idle, two ready events have been counted.
        h.lifeCycle.onResume(RESUME)
        h.idle()
        assertEquals(2, ready(h, true))
        h.calls.clear()
        h.lifeCycle.onResume(APP_START) // shows the cached ad at once; its close in foreground caches the next
        assertTrue(h.awaitCall("unity OnOpenAdsClosed $ilrd"))
        h.idle()
        // No loading screen for the cached ad, and its foreground close caches one more ad.
        assertEquals(listOf(0, 1), listOf(h.count("unity OnOpenAdsShowLoadingScreen"), ready(h, true)))
    }

    @Test fun loadFailureReportsNotReadyReleasesTheLoadingScreenAndRetriesOnlyInForeground() {
        val h = TestHost()
        val ads = open(h, "bad-key")
        h.lifeCycle.onStart()
        h.idle()
        assertEquals(1, ready(h, false))
        assertTrue(h.calls.containsAll(listOf("popup.onClose TTP_LOADING_SCREEN", "game.closeLoadingScreen true")))
        // A failed load while in foreground sets a retry timer.
        assertNotNull(ads.mTimerCaching)
        // Cancelled and cleared by hand, so the last assertion can tell whether a new timer was
        // made.
        ads.mTimerCaching!!.cancel()
        ads.mTimerCaching = null
        h.lifeCycle.onResume(APP_START)
        // The pause comes before the idle, so the second failure is handled in background.
        h.lifeCycle.onPaused()
        h.idle()
        assertEquals(2, ready(h, false))
        // The background failure makes no timer.
        assertNull(ads.mTimerCaching)
    }

    @Test fun remoteKeyIsUsedAndStoredForTheNextLaunch_aBlankOneDropsIt() {
        val h = TestHost(remoteConfigEnabled = true)
        open(h, "bad-key")
        // Connected, yet no request while remote config is enabled and not ready.
        h.connectivityChanged(true)
        assertEquals(0, h.count("event 4 adRequest"))
        h.remoteListener!!.onRemoteConfigReady(JSONObject("""{"appOpenAdMobKey":"ca-app-pub-3/3"}"""))
        h.idle()
        assertTrue(loaded(h))
        // The remote key is stored for the next launch.
        assertEquals("ca-app-pub-3/3", h.storage.getString("openAdsCachedKey"))
        val next = TestHost(remoteConfigEnabled = true) // remote config still pending
        open(next, "bad-key")
        next.connectivityChanged(true)
        // The stored key loads at once, even though this host's config holds bad-key and its
        // remote config has not answered.
        assertTrue(loaded(next))
        // A blank remote key removes the stored one.
        next.remoteListener!!.onRemoteConfigReady(JSONObject("""{"appOpenAdMobKey":" "}"""))
        assertNull(next.storage.getString("openAdsCachedKey"))
    }

    @Test fun consentHoldsOrLetsCachingAndShapesTheRequest() {
        // MobileAds' request configuration is process-wide, so each read shows whatever the
        // instance configured last set.
        val flags = { MobileAds.getRequestConfiguration().run { listOf(tagForChildDirectedTreatment, tagForUnderAgeOfConsent) } }
        val h = TestHost().apply { consent = ConsentType.UNKNOWN }
        val ads = open(h)
        h.connectivityChanged(true)
        // UNKNOWN consent holds caching even while connected.
        assertEquals(0, h.count("event 4 cacheAdCalled"))
        h.consent = ConsentType.UA
        h.consentListener!!.onConsentUpdate()
        // The consent is stored, which the later host at 646 relies on.
        assertEquals("UA", h.storage.getString("openAdsCachedConsent"))
        assertEquals(1, h.count("event 4 cacheAdCalled"))
        // In the SDK's tag constants 0 is false and 1 is true, so UA gives not child-directed,
        // under age of consent.
        assertEquals(listOf(0, 1), flags())
        // Reflection reaches the private request builder to inspect its extras.
        val build = TTPOpenAdsImpl::class.java.getDeclaredMethod("addExtrasToRequest").apply { isAccessible = true }
        val extras = { ccpa: Boolean, dns: Boolean ->
            h.ccpa = ccpa; h.doNotSell = dns
            (build.invoke(ads) as AdRequest).getNetworkExtrasBundle(AdMobAdapter::class.java)
        }
        // UA without CCPA is expected to give the npa extra; CCPA plus do-not-sell gives rdp.
        assertEquals("1", extras(false, false)!!.getString("npa"))
        assertEquals("1", extras(true, true)!!.getString("rdp"))
        h.consent = ConsentType.PA
        // PA consent gives no AdMob extras bundle at all.
        assertNull(extras(false, false))
        val next = TestHost().apply { consent = ConsentType.UNKNOWN; audienceMode = AudienceMode.MIXED_CHILDREN }
        open(next) // the consent stored by the earlier launch lets caching start
        next.connectivityChanged(true)
        assertEquals(1, next.count("event 4 cacheAdCalled {\"caller\":\"onConnectivityChanged\"}"))
        // MIXED_CHILDREN with the stored UA consent sets both tags.
        assertEquals(listOf(1, 1), flags())
        // The test device list comes from the config's testDevices.
        assertEquals(listOf("device-1"), MobileAds.getRequestConfiguration().testDeviceIds)
        val kids = TestHost().apply { audienceMode = AudienceMode.CHILDREN }
        open(kids)
        // CHILDREN gives child-directed and not under age of consent, set during construction.
        assertEquals(listOf(1, 0), flags())
        kids.lifeCycle.onStart()
        kids.consentFormListener!!.onConsentFormWillBeShown()
        // A consent form about to show closes the loading screen.
        assertTrue(kids.calls.contains("popup.onClose TTP_LOADING_SCREEN"))
    }

    @Test fun regainedConnectivityCachesAndTheUnityDelegateIsChosen() {
        val h = TestHost(unity = true)
        val ads = open(h)
        // Goes offline before the start.
        h.connectivityChanged(false)
        h.lifeCycle.onStart() // offline: closes at once
        // The trailing space is the empty data of a close without ILRD.
        assertTrue(h.calls.contains("unity OnOpenAdsClosed "))
        h.connectivityChanged(true)
        // Regaining connectivity caches one ad but does not show it.
        assertEquals(listOf(1, 0), listOf(ready(h, true), h.count("unity OnOpenAdsShown")))
        // With a Unity messenger in the map, the game activity receives nothing.
        assertEquals(0, h.count("game."))
        assertEquals(BuildConfig.VERSION_NAME, ads.getServiceVersion())
    }
}
