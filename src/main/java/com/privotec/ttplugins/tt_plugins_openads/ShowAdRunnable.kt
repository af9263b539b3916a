/*
 * Shows the owner's cached app open ad on its activity with the shared full-screen callback, then
 * runs the owner's onShown handling.
 */
package com.privotec.ttplugins.tt_plugins_openads

internal class ShowAdRunnable(private val runnable: ShowAdIfAvailableRunnable) : Runnable {

    override fun run() {
        runnable.owner.mAppOpenAd?.show(runnable.owner.mAppInfo.activity, runnable.owner.fullScreenContentCallback)
        runnable.owner.onShown()
    }
}
