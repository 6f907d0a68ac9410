package com.privotec.ttplugins.analyticsagents.firebase

import org.json.JSONObject

interface FirebaseRemoteConfigFetcherListener {
    /** The current values, after every fetch, successful or not. */
    fun onConfigUpdate(config: JSONObject)

    /** The values before the fetch, defaults included. */
    fun configPreFetch(config: JSONObject)

    fun onConfigFetchFinished(seconds: Double, success: Boolean, exception: Exception?)
}
