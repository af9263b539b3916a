// Stand-in for the host framework's internal plug-in interfaces (served nowhere).
package com.privotec.ttplugins.ttpcore.interfaces.internal

interface TTPService {
    fun getServiceVersion(): String
}

interface TTPNoAdsItemPurchased {
    fun noAdsPurchased(value: Boolean)
}

/**
 * Sends one message, with its data, to the Unity side of the game.
 */
interface TTPUnityMessenger {
    fun sendMessage(method: String, data: String)
}
