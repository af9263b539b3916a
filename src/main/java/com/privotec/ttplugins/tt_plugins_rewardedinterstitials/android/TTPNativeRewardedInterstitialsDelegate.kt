/*
 * Forwards every rewarded-interstitial callback to the host activity when the activity implements
 * TTPRewardedInterstitialsDelegate. Each call is posted to the activity's UI thread, so the game
 * receives it there whatever thread the plug-in calls from.
 */
package com.privotec.ttplugins.tt_plugins_rewardedinterstitials.android

import android.app.Activity
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsDelegate
import org.json.JSONObject

/**
 * Hands each call on to the activity, on its UI thread, when the activity is a
 * TTPRewardedInterstitialsDelegate.
 */
internal class TTPNativeRewardedInterstitialsDelegate(private val activity: Activity) : TTPRewardedInterstitialsDelegate {

    /**
     * The cast is made on every call; if the activity is not a delegate, nothing is posted and the
     * call is silently dropped.
     */
    private fun post(call: (TTPRewardedInterstitialsDelegate) -> Unit) {
        (activity as? TTPRewardedInterstitialsDelegate)?.let { delegate -> activity.runOnUiThread { call(delegate) } }
    }

    override fun onShown() = post { it.onShown() }

    override fun onShowFailed() = post { it.onShowFailed() }

    override fun onClosedWithResult(ilrdData: JSONObject?) = post { it.onClosedWithResult(ilrdData) }

    override fun adIsReady() = post { it.adIsReady() }

    override fun adIsNotReady() = post { it.adIsNotReady() }
}
