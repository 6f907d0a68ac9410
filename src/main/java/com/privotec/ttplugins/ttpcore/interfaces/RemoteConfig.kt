package com.privotec.ttplugins.ttpcore.interfaces

import org.json.JSONObject

interface RemoteConfig {
    val isEnabled: Boolean

    fun addListener(listener: Listener)

    interface Listener {
        /** The remote config's values, typed: JSON object, Boolean, Long, Double or String. */
        fun onRemoteConfigReady(parameters: JSONObject?)
    }
}
