/*
 * Forwards every open-ads callback to the host activity when the activity implements
 * TTPOpenAdsDelegate. Each call is posted to the activity's UI thread, so callers on any thread
 * reach the game there.
 */
package com.privotec.ttplugins.tt_plugins_openads.android

import android.app.Activity
import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsDelegate
import org.json.JSONObject

/**
 * Hands each call on to the activity, on its UI thread, when the activity is a TTPOpenAdsDelegate.
 */
internal class TTPNativeOpenAdsDelegate(private val activity: Activity) : TTPOpenAdsDelegate {

    /**
     * The cast is made on every call; if the activity is not a delegate, nothing is posted and the
     * call is dropped.
     */
    private fun post(call: (TTPOpenAdsDelegate) -> Unit) {
        (activity as? TTPOpenAdsDelegate)?.let { delegate -> activity.runOnUiThread { call(delegate) } }
    }

    override fun onLoaded() = post { it.onLoaded() }

    override fun onShown() = post { it.onShown() }

    override fun onShowFailed() = post { it.onShowFailed() }

    override fun onClosed(ilrdData: JSONObject?) = post { it.onClosed(ilrdData) }

    override fun showLoadingScreen() = post { it.showLoadingScreen() }

    override fun closeLoadingScreen(result: Boolean) = post { it.closeLoadingScreen(result) }
}
