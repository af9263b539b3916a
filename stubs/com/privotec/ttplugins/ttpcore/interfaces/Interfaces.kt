// Stand-in for the host framework's service interfaces (served nowhere): the members the plug-ins
// call. The host, or a test, hands implementations in through the service map.
package com.privotec.ttplugins.ttpcore.interfaces

import com.privotec.ttplugins.ttpcore.enums.TTPMonetizationType
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import org.json.JSONObject

interface Analytics {
    fun logEvent(targets: Long, eventName: String, params: JSONObject?, endable: Boolean, postable: Boolean = false)
    fun endLogEvent(eventName: String, params: JSONObject?)
}

interface AppsFlyer {
    fun reportAdView(revenue: Float, currency: String, adType: String)
}

interface BannersNotifier {
    enum class Action { PAUSE, RESUME }

    fun requestBannerAction(action: Action, requester: String?)
}

interface Billing {
    val isNoAdsItemPurchased: Boolean
    fun registerNoAdsItemPurchasedListener(listener: TTPNoAdsItemPurchased)
}

interface ECPMService {
    fun getECPM(type: TTPMonetizationType): Double
}

interface OpenAds

interface PopupMgr {
    fun shouldShow(source: TTPsourceType): Boolean
    fun onRequestShow(source: TTPsourceType)
    fun onShow(source: TTPsourceType)
    fun onShowFailed(source: TTPsourceType)
    fun onClose(source: TTPsourceType)
}

interface RemoteConfig {
    interface Listener {
        fun onRemoteConfigReady(parameters: JSONObject?)
    }

    val isEnabled: Boolean
    fun addListener(listener: Listener, parameters: Set<String>)
}

interface RewardedInterstitials {
    fun isReady(force: Boolean): Boolean
    fun show(location: String?, force: Boolean): Boolean
    fun popupShown()
    fun popupCancelled()
}

interface TTIDProvider {
    interface Listener {
        fun onReceivedTTID(ttid: String?)
        fun onConsentUpdate()
    }

    fun registerToTTID(listener: Listener)
}
