/*
 * Turns each open-ads callback into one TTPUnityMessenger message, named for the event. The data
 * is empty except on close, which carries the ILRD JSON text, and on the loading-screen close,
 * which carries true or false.
 */
package com.privotec.ttplugins.tt_plugins_openads.unity

import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsDelegate
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import org.json.JSONObject

/**
 * Sends each call to Unity as one message with its data.
 */
internal class TTPUnityOpenAdsDelegate(private val messenger: TTPUnityMessenger) : TTPOpenAdsDelegate {

    override fun onLoaded() = messenger.sendMessage("OnOpenAdsLoaded", "")

    override fun onShown() = messenger.sendMessage("OnOpenAdsShown", "")

    override fun onShowFailed() = messenger.sendMessage("OnOpenAdsShowFailed", "")

    /**
     * A null ilrdData goes out as an empty string, so Unity sees the same data as for a close
     * without ILRD.
     */
    override fun onClosed(ilrdData: JSONObject?) = messenger.sendMessage("OnOpenAdsClosed", ilrdData?.toString() ?: "")

    override fun showLoadingScreen() = messenger.sendMessage("OnOpenAdsShowLoadingScreen", "")

    override fun closeLoadingScreen(result: Boolean) = messenger.sendMessage("OnOpenAdsCloseLoadingScreen", result.toString())
}
