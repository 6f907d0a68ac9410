package com.privotec.ttplugins.ttpcore.interfaces

import org.json.JSONObject

interface Analytics {
    /**
     * Logs an event of a type (4 for ads events) with its parameters; the flags ask for it to go to
     * the game's own server and to Firebase.
     */
    fun logEvent(type: Long, name: String, params: JSONObject?, toServer: Boolean, toFirebase: Boolean)

    fun setUserProperties(properties: Map<String, String>)

    companion object {
        const val ADS_EVENT_TYPE = 4L
    }
}
