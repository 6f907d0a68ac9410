@file:JvmName("AdRequestAndResponseDataKt")

package com.privotec.ttplugins.ttpcore.adsFloorManager.db

import org.json.JSONObject

fun AdRequestAndResponseData.toJson(): JSONObject {
    return JSONObject().apply {
        // Written by enum name, so renaming a constant changes the JSON value.
        put("adType", adType.name)
        put("requestedFloor", requestedFloor)
        put("sessionNumber", sessionNumber)
        put("requestTimestamp", requestTimestamp)
        put("success", success)
        put("adRevenue", adRevenue)
    }
}
