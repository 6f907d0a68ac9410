package com.privotec.ttplugins.ttpcore.common

import android.content.Context
import android.content.pm.ApplicationInfo
import org.json.JSONObject

object TTPUtils {
    @Volatile
    private var appContext: Context? = null

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun nowInMillis(): Long = System.currentTimeMillis()

    /** A flat JSON object as a map; throws JSONException when malformed, empty for no bytes. */
    fun jsonKeyValueToMap(bytes: ByteArray?): MutableMap<String, Any> {
        if (bytes == null || bytes.isEmpty()) return mutableMapOf()
        val json = JSONObject(String(bytes))
        return json.keys().asSequence().associateWithTo(mutableMapOf()) { json.get(it) }
    }

    /** Whether the host app is debuggable. */
    fun isDebugMode(): Boolean =
        appContext?.let { it.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 } ?: false
}
