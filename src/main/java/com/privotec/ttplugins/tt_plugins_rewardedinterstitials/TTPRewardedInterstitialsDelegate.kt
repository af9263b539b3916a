package com.privotec.ttplugins.tt_plugins_rewardedinterstitials

import org.json.JSONObject

/**
 * What the rewarded-interstitials service tells the game, and itself, about its ad.
 */
interface TTPRewardedInterstitialsDelegate {
    fun onShown()
    fun onShowFailed()
    fun onClosedWithResult(ilrdData: JSONObject?)
    fun adIsReady()
    fun adIsNotReady()
}
