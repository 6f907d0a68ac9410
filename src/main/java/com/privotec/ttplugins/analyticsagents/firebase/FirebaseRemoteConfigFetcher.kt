/*
 * Fetches Firebase Remote Config values and reports them to a listener as a JSONObject.
 * Construction applies fetch settings asynchronously, then loads if that succeeded or reports the
 * current config straight away if not. Each load sets defaults from a bundled JSON file and
 * reports a snapshot once they are set, while a fetch and activate run alongside. The activated
 * config and the elapsed seconds are then reported. Only keys whose value source is not static are
 * exported, each converted to a JSONObject, Boolean, Long, Double or String.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.firebase.remoteconfig.get
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import org.json.JSONException
import org.json.JSONObject

class FirebaseRemoteConfigFetcher (private val serviceMap: TTPServiceManager.ServiceMap, private val appInfo: TTPAppInfo, private val listener:
FirebaseRemoteConfigFetcherListener) {

    companion object {
        /**
         * 600 seconds is ten minutes between fetches; debug mode replaces it with 0.
         */
        private const val MINIMUM_FETCH_INTERVAL_IN_SECONDS: Long = 600
        private const val FETCH_TIMEOUT_IN_SECONDS: Long = 10
    }

    private val firebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    init {
        setConfigSettings {
            if (it) {
                loadConfig()
            } else {
                sendConfigToListener()
            }
        }
    }

    /**
     * Skips the settings step, so the fetch uses whatever interval construction applied.
     */
    fun forceReload() {
        loadConfig()
    }

    private fun sendConfigToListener() {
        val firebaseConfigJson = getFirebaseConfigAsJson()
        listener.onConfigUpdate(firebaseConfigJson)
    }

    private fun loadConfig() {
        // Defaults are set again before every fetch, and configPreFetch receives a snapshot taken
        // once they are set.
        setDefaultConfig().addOnCompleteListener {
            listener.configPreFetch(getFirebaseConfigAsJson())
        }
        val startTime = TTPUtils.nowInMillis()
        // The fetch does not wait for the defaults task, so the two run concurrently and
        // configPreFetch may fire before or after the fetch completes.
        firebaseRemoteConfig.fetch()
            .addOnCompleteListener {task ->
                synchronized(this) {
                    if (task.isSuccessful) {
                        //activate the remotely updated config
                        firebaseRemoteConfig.activate().addOnCompleteListener { task ->
                            sendConfigToListener()
                            // Measured from just before the fetch to activation completing; for
                            // example, 2350 ms gives 2.35 seconds.
                            val waitTime = (TTPUtils.nowInMillis() - startTime).toDouble() / 1000
                            // Here task is the activate task, so the flag reports activation
                            // success and no exception is passed.
                            listener.onConfigFetchFinished(waitTime, task.isSuccessful, null)
                        }
                    } else {
                        // On fetch failure the listener still gets the currently active or default
                        // values.
                        sendConfigToListener()
                        val waitTime = (TTPUtils.nowInMillis() - startTime).toDouble() / 1000
                        listener.onConfigFetchFinished(waitTime, false, task.exception)
                    }
                }
            }
    }

    private fun setDefaultConfig(): Task<Void> {
        // Set default values for the RemoteConfig
        val defaultsByteArray = serviceMap.getService(TTPFileUtils::class.java).getConfiguration("ttpGameConfig/keyvalue/defaults.json", appInfo)

        // If the defaults JSON fails to parse, the empty map is passed to setDefaultsAsync.
        var defaultConfig = mutableMapOf<String, Any>()
        try {
            defaultConfig = TTPUtils.jsonKeyValueToMap(defaultsByteArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return firebaseRemoteConfig.setDefaultsAsync(defaultConfig)
    }

    private fun setConfigSettings(callback:(Boolean) -> Unit) {
        // Set configuration settings for RemoteConfig
        var cacheExpiration: Long = MINIMUM_FETCH_INTERVAL_IN_SECONDS

        if (TTPUtils.isDebugMode()) {
            // A zero interval lets every fetch go to the server.
            cacheExpiration = 0 // no minimum fetch interval in debug mode
        }

        val readCacheConfig = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(cacheExpiration)
            .setFetchTimeoutInSeconds(FETCH_TIMEOUT_IN_SECONDS)
            .build()
        firebaseRemoteConfig.setConfigSettingsAsync(readCacheConfig).addOnCompleteListener { task ->
            callback(task.isSuccessful)
        }
    }

    private fun getFirebaseConfigAsJson(): JSONObject {
        val returnJson = JSONObject()
        // Includes keys known from both defaults and activated values.
        val rcValues = firebaseRemoteConfig.all
        for (entry in rcValues) {
            val rcValue = getValueNotStatic(entry.key)
            val value = if (rcValue != null) {
                asCorrectObject(rcValue)
            } else {
                null
            }
            // org.json removes the key when the value is null, so keys with a static source are
            // left out.
            returnJson.put(entry.key, value)
        }

        return returnJson
    }

    private fun getValueNotStatic(key: String): FirebaseRemoteConfigValue? {
        val value = firebaseRemoteConfig[key]

        // The static source means the key has neither a default nor a remote value.
        return if (value.source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
            null
        } else {
            value
        }
    }

    private fun asCorrectObject(value: FirebaseRemoteConfigValue): Any {

        val stringValue = value.asString()

        return try {
            // A value that parses as a JSON object becomes a nested JSONObject; anything else
            // falls through.
            JSONObject(stringValue)
        } catch (e: Throwable) {
            // Only literal true or false, ignoring case, is tried as a Boolean, so "TRUE" becomes
            // true, while "1" goes to the numeric path and becomes the Long 1.
            if (stringValue.equals("true", true) || stringValue.equals("false", true)) {
                try {
                    value.asBoolean()
                } catch (e: Throwable) {
                    try {
                        value.asLong()
                    } catch (e: Throwable) {
                        try {
                            value.asDouble()
                        } catch (e: Throwable) {
                            value.asString()
                        }
                    }
                }
            } else {
                // For example, "42" gives Long 42, "4.2" fails asLong and gives Double 4.2, and
                // "abc" stays a String.
                try {
                    value.asLong()
                } catch (e: Throwable) {
                    try {
                        value.asDouble()
                    } catch (e: Throwable) {
                        value.asString()
                    }
                }
            }
        }
    }
}
