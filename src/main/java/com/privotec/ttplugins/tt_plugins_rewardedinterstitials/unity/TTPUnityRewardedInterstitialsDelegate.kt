/*
 * Turns each rewarded-interstitial callback into one TTPUnityMessenger message named for the
 * event. Every message has empty data except the close, which carries the ILRD JSON text,
 * including the shouldReward flag that the tests check.
 */
package com.privotec.ttplugins.tt_plugins_rewardedinterstitials.unity

import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsDelegate
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import org.json.JSONObject

/**
 * Sends each call to Unity as one message with its data.
 */
internal class TTPUnityRewardedInterstitialsDelegate(private val messenger: TTPUnityMessenger) : TTPRewardedInterstitialsDelegate {

    override fun onShown() = messenger.sendMessage("OnRewardedInterstitialsShown", "")

    override fun onShowFailed() = messenger.sendMessage("OnRewardedInterstitialsShowFailed", "")

    /**
     * A null ilrdData goes out as an empty string, so Unity gets no reward flag in that case.
     */
    override fun onClosedWithResult(ilrdData: JSONObject?) = messenger.sendMessage("OnRewardedInterstitialsClosed", ilrdData?.toString() ?: "")

    override fun adIsReady() = messenger.sendMessage("OnRewardedInterstitialsAdIsReady", "")

    override fun adIsNotReady() = messenger.sendMessage("OnRewardedInterstitialsAdIsNotReady", "")
}
