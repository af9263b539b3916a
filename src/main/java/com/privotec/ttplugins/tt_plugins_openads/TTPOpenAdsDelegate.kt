package com.privotec.ttplugins.tt_plugins_openads

import org.json.JSONObject

/**
 * What the open-ads service tells the game, and itself, about an ad and the loading screen.
 */
interface TTPOpenAdsDelegate {
    fun onLoaded()
    fun onShown()
    fun onShowFailed()
    fun onClosed(ilrdData: JSONObject?)
    fun showLoadingScreen()
    fun closeLoadingScreen(result: Boolean)
}
