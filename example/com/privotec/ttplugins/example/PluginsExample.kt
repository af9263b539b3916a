/*
 * Runs one simulated app launch under Robolectric, with both ad plug-ins wired to a service map
 * that the test fills by hand. ExampleGame is the activity; its callbacks print what the plug-ins
 * report and set the flags that waitFor polls. The test fills the map before creating either
 * plug-in, creates both, broadcasts connectivity and starts the lifecycle. It then waits, in
 * order, for the open ad to close, for the rewarded interstitial to become ready, and for that
 * ad's close after show. Each wait idles the main looper, where the ad SDK's answers and the
 * UI-thread callbacks run.
 */
package com.privotec.ttplugins.example

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsDelegate
import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsImpl
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsDelegate
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsImpl
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.BannersNotifier
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The game: prints what the plug-ins tell it.
 */
class ExampleGame : Activity(), TTPOpenAdsDelegate, TTPRewardedInterstitialsDelegate {
    /**
     * Set by onClosed and polled by the first waitFor; the launch goes on once it is true or the
     * 15 s pass.
     */
    var openAdClosed = false
    /**
     * Set by adIsReady; show is called only after this flag's wait.
     */
    var rewardedReady = false
    /**
     * Set by onClosedWithResult and polled by the last wait.
     */
    var rewardedClosed = false

    override fun onLoaded() = println("game: open ad loaded")
    /**
     * One override serves both delegate interfaces, since both declare onShown and onShowFailed
     * with the same signature, so the printout cannot tell which ad it was.
     */
    override fun onShown() = println("game: ad shown")
    override fun onShowFailed() = println("game: ad failed to show")
    override fun onClosed(ilrdData: JSONObject?) {
        println("game: open ad closed $ilrdData")
        openAdClosed = true
    }
    override fun showLoadingScreen() = println("game: loading screen shown")
    override fun closeLoadingScreen(result: Boolean) = println("game: loading screen closed ($result)")
    override fun onClosedWithResult(ilrdData: JSONObject?) {
        println("game: rewarded interstitial closed $ilrdData")
        rewardedClosed = true
    }
    override fun adIsReady() {
        println("game: rewarded interstitial ready")
        rewardedReady = true
    }
    override fun adIsNotReady() = println("game: rewarded interstitial not ready")
}

/**
 * Does the host's part: fills the service map, creates both plug-ins and plays one launch.
 * Run it with: mvn -B -ntp test -Dtest=PluginsExample
 */
@RunWith(RobolectricTestRunner::class)
class PluginsExample {

    @Test
    fun launch() {
        // setup() takes the activity through create, start and resume, so it can act as the
        // plug-ins' context and UI thread.
        val game = Robolectric.buildActivity(ExampleGame::class.java).setup().get()
        val lifeCycle = TTPAppLifeCycleMgr()
        val globalConfig = JSONObject("""{"openads": {"appOpenAdMobKey": "ca-app-pub-1000000000000000/1000000001"},
            "rewardedInterstitials": {"rewardedInterAdMobKey": "ca-app-pub-1000000000000000/1000000002"}}""")
        // Every service goes into the map before either plug-in is constructed, because both
        // constructors take the map.
        val serviceMap = TTPServiceManager.ServiceMap()
        serviceMap.setService(TTPAppInfo::class.java, TTPAppInfo(game))
        serviceMap.setService(TTPAppLifeCycleMgr::class.java, lifeCycle)
        serviceMap.setService(TTPLocalStorage::class.java, TTPLocalStorage(game))
        serviceMap.setService(TTPConfiguration::class.java, TTPConfiguration(globalConfig))
        serviceMap.setService(Analytics::class.java, object : Analytics {
            override fun logEvent(targets: Long, eventName: String, params: JSONObject?, endable: Boolean, postable: Boolean) =
                println("analytics: $eventName ${params ?: ""}")
            override fun endLogEvent(eventName: String, params: JSONObject?) = println("analytics: end $eventName $params")
        })
        serviceMap.setService(BannersNotifier::class.java, object : BannersNotifier {
            override fun requestBannerAction(action: BannersNotifier.Action, requester: String?) =
                println("banners: $action by $requester")
        })

        // The open-ads instance is not kept; the test observes it only through the game's
        // callbacks.
        TTPOpenAdsImpl(serviceMap, globalConfig)
        val rewarded = TTPRewardedInterstitialsImpl(serviceMap, globalConfig)
        // The system tells of connectivity after the services start; the launch comes first.
        game.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // This start is the launch that the open ad answers; the first wait depends on it.
        lifeCycle.onStart()
        waitFor { game.openAdClosed }
        waitFor { game.rewardedReady }
        // "example" is the location passed to show.
        rewarded.show("example", false)
        waitFor { game.rewardedClosed }
    }

    /**
     * Polls done and idles the main looper between checks, so queued callbacks can run; it returns
     * once done is true or 15 s have passed, and it throws in neither case.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The 20 ms pause lets work on other threads move on between polls.
            Thread.sleep(20)
        }
    }
}
