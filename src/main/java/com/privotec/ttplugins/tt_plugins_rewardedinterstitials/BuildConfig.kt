/*
 * Version name of the rewarded-interstitials plug-in, which the tests compare with
 * getServiceVersion.
 */
package com.privotec.ttplugins.tt_plugins_rewardedinterstitials

object BuildConfig {
    const val VERSION_NAME = "1.0.0"
}
