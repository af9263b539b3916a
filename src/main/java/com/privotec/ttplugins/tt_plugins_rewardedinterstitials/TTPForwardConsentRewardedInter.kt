package com.privotec.ttplugins.tt_plugins_rewardedinterstitials

import android.content.Context
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import org.json.JSONObject

/**
 * Hands the consent on to the mediated ad networks. None ships with this plug-in, so the consent
 * it forwards is reported as one analytics event.
 */
internal class TTPForwardConsentRewardedInter private constructor() {

    fun setConsent(context: Context, hitServer: Boolean, underAgeOfConsent: Boolean, version: String,
                   hasConsent: Boolean, analytics: Analytics?, isCcpaJurisdiction: Boolean) {
        val params = JSONObject()
        params.put("hitServer", hitServer)
        params.put("underAgeOfConsent", underAgeOfConsent)
        params.put("version", version)
        params.put("hasConsent", hasConsent)
        params.put("isCcpaJurisdiction", isCcpaJurisdiction)
        analytics?.logEvent(4, "rewardedInterConsentForwarded", params, endable = false, postable = false)
    }

    companion object {
        private val instance = TTPForwardConsentRewardedInter()

        fun getInstance(): TTPForwardConsentRewardedInter = instance
    }
}
