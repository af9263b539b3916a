package com.privotec.ttplugins.tt_plugins_openads

/**
 * Runs on its own thread and hands the show to the activity's UI thread.
 */
internal class ShowAdIfAvailableRunnable(internal val owner: TTPOpenAdsImpl) : Runnable {

    override fun run() {
        owner.mAppInfo.activity.runOnUiThread(ShowAdRunnable(this))
    }
}
