// Stand-in for the host framework's common helpers (served nowhere), doing their plain work.
package com.privotec.ttplugins.ttpcore.common

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.google.android.gms.ads.AdValue
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import org.json.JSONObject

class TTPAppInfo(val activity: Activity)

/**
 * Each plug-in's configuration is the member of the global config named after it.
 */
class TTPConfiguration(private val globalConfig: JSONObject?) {
    fun getConfiguration(name: String): JSONObject = globalConfig?.optJSONObject(name) ?: JSONObject()
}

class TTPLocalStorage(context: Context) {
    private val preferences = context.getSharedPreferences("TTPLocalStorage", Context.MODE_PRIVATE)

    fun getString(key: String): String? = preferences.getString(key, null)

    fun setString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun setBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun delete(key: String) = preferences.edit().remove(key).apply()
}

object TTPBreadCrumbs {
    fun writeBreadCrumb(text: String) {
        Log.i("TTPBreadCrumbs", text)
    }
}

object TTPUtils {
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * The network is the package that holds the mediation adapter, e.g.
     * com.google.ads.mediation.admob.AdMobAdapter gives "admob".
     */
    fun convertAdMobMedName(className: String?): String? = className?.substringBeforeLast('.')?.substringAfterLast('.')

    fun convertPrecisionType(precisionType: Int): String = when (precisionType) {
        AdValue.PrecisionType.ESTIMATED -> "ESTIMATED"
        AdValue.PrecisionType.PUBLISHER_PROVIDED -> "PUBLISHER_PROVIDED"
        AdValue.PrecisionType.PRECISE -> "PRECISE"
        else -> "UNKNOWN"
    }

    fun parseServiceVersion(versionName: String): String = versionName.substringBefore('-')

    /**
     * No mediation adapters ship with the stand-in, so there is nothing to load.
     */
    fun loadAdditionalAdaptersIfNeeded(privacySettings: PrivacySettings?, appInfo: TTPAppInfo, caller: String) {
        Log.d("TTPUtils", "loadAdditionalAdaptersIfNeeded: $caller")
    }
}

/**
 * Runs an ad provider's initialization once for all plug-ins: only the first caller's
 * initCallback runs, and every listener's endCallback runs once that initialization has ended.
 */
class TTPAdProviderInitializer private constructor() {
    interface Listener {
        fun initCallback()
        fun endCallback()
    }

    private var performed = false
    private var ended = false
    private val waiting = mutableListOf<Listener>()

    @Synchronized
    fun performOnce(listener: Listener) {
        if (ended) {
            listener.endCallback()
            return
        }
        waiting.add(listener)
        if (!performed) {
            performed = true
            listener.initCallback()
        }
    }

    @Synchronized
    fun onPerformEndCallback() {
        ended = true
        waiting.forEach { it.endCallback() }
        waiting.clear()
    }

    companion object {
        private val instance = TTPAdProviderInitializer()

        fun getInstance(): TTPAdProviderInitializer = instance
    }
}
