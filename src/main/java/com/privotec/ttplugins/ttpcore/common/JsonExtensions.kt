/*
 * Adds JSONObject readers that give an empty object or null rather than throwing.
 */
package com.privotec.ttplugins.ttpcore.common

import org.json.JSONObject

fun JSONObject.getObjectOrEmpty(key: String): JSONObject =
    optJSONObject(key) ?: JSONObject()

fun JSONObject.getIntOrNull(key: String): Int? {
    if (!has(key)) return null
    // A Double 3.9 truncates to 3, while the String "3.9" gives null.
    return when (val value = opt(key)) {
        is Int -> value
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }
}
