/*
 * Checks each plug-in end to end through TestHost. An app start shows the loaded open ad, and its
 * close reaches the game. A rewarded interstitial loads once the host reports connectivity, and
 * its close carries a reward.
 */
package com.privotec.ttplugins

import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsImpl
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsImpl
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginsStartTest {

    @Test
    fun appStartShowsTheLoadedOpenAdAndItsCloseReachesTheGame() {
        val host = TestHost()
        TTPOpenAdsImpl(host.map, host.config)
        host.lifeCycle.onStart()
        // awaitCall matches by prefix, so only the start of the ILRD JSON is checked.
        assertTrue(host.awaitCall("game.onClosed {\"network\":\"admob\""))
        assertTrue(host.calls.contains("game.onShown"))
        assertTrue(host.calls.any { it.startsWith("event 1 OpenAds Ad Impression") })
    }

    @Test
    fun rewardedInterstitialLoadsOnceConnectedAndRewardsOnClose() {
        val host = TestHost()
        val rewarded = TTPRewardedInterstitialsImpl(host.map, host.config)
        // Idles first, so the work the constructor posted runs before the connectivity broadcast.
        host.idle()
        host.connectivityChanged(true)
        assertTrue(host.awaitCall("game.adIsReady"))
        assertTrue(rewarded.show("shop", false))
        // The reward flag leads the JSON handed to onClosedWithResult.
        assertTrue(host.awaitCall("game.onClosedWithResult {\"shouldReward\":true"))
    }
}
