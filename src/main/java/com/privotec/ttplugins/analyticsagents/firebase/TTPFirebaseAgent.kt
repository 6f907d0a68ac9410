/*
 * Implements both Analytics and RemoteConfig on top of Firebase. start() creates the fetcher with
 * this agent as its listener. Each update the fetcher reports is passed to the registered
 * RemoteConfig listeners in the order they were added, and a listener added later gets nothing
 * until the next update. Events are converted from JSON to a Bundle for Firebase Analytics.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPErrorCenter
import com.privotec.ttplugins.ttpcore.common.TTPErrorCode
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Firebase agent: events and user properties go to Firebase Analytics, and the remote config
 * that FirebaseRemoteConfigFetcher fetches goes to every RemoteConfig.Listener.
 */
class TTPFirebaseAgent(private val serviceMap: TTPServiceManager.ServiceMap) : Analytics, RemoteConfig,
    FirebaseRemoteConfigFetcherListener {

    private val appInfo = serviceMap.getService(TTPAppInfo::class.java)
    /**
     * Built from appInfo's activity at construction, so the activity must already be set.
     */
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(appInfo.activity)
    /**
     * Copy-on-write, so a listener can be added while an update is being delivered without
     * disturbing that loop.
     */
    private val listeners = CopyOnWriteArrayList<RemoteConfig.Listener>()

    /** Created by start(), which begins the first fetch. */
    var fetcher: FirebaseRemoteConfigFetcher? = null
        private set

    override val isEnabled = true

    fun start() {
        // Calling start again replaces the fetcher with a new one.
        fetcher = FirebaseRemoteConfigFetcher(serviceMap, appInfo, this)
    }

    override fun addListener(listener: RemoteConfig.Listener) {
        listeners.add(listener)
    }

    override fun onConfigUpdate(config: JSONObject) {
        listeners.forEach { it.onRemoteConfigReady(config) }
    }

    override fun configPreFetch(config: JSONObject) {
        Log.d(TAG, "configPreFetch: $config")
    }

    override fun onConfigFetchFinished(seconds: Double, success: Boolean, exception: Exception?) {
        Log.d(TAG, "onConfigFetchFinished: seconds=$seconds success=$success", exception)
        if (!success) {
            // A failed fetch is only recorded as an error code here.
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Remote_Config_Error)
        }
    }

    override fun logEvent(type: Long, name: String, params: JSONObject?, toServer: Boolean, toFirebase: Boolean) {
        // Only events flagged for Firebase go out. toServer is not used here, and null params send
        // a null bundle.
        if (!toFirebase) return
        val bundle = params?.let { json ->
            Bundle().apply {
                // For example, {"ok":true,"count":2,"revenue":0.03} gives putBoolean for ok,
                // putLong 2 for count and putDouble 0.03 for revenue; anything else, nested JSON
                // included, goes in as its string.
                json.keys().forEach { key ->
                    when (val value = json.get(key)) {
                        is Boolean -> putBoolean(key, value)
                        is Int, is Long -> putLong(key, (value as Number).toLong())
                        is Number -> putDouble(key, value.toDouble())
                        else -> putString(key, value.toString())
                    }
                }
            }
        }
        firebaseAnalytics.logEvent(name, bundle)
    }

    override fun setUserProperties(properties: Map<String, String>) {
        properties.forEach { (name, value) -> firebaseAnalytics.setUserProperty(name, value) }
    }

    companion object {
        private const val TAG = "TTPFirebaseAgent"
    }
}
