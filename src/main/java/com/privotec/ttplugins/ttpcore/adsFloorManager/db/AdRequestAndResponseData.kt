/*
 * Stores one ad request as a Room row, with success and revenue left mutable so the outcome can be
 * recorded later, and turns the row into JSON.
 */
package com.privotec.ttplugins.ttpcore.adsFloorManager.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import org.json.JSONObject

@Entity
data class AdRequestAndResponseData (
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val adType: TTPAdType,
    val requestedFloor: Double,
    val sessionNumber: Long,
    val requestTimestamp: Long,
    var success: Boolean,
    var adRevenue: Double
)

/**
 * Omits id and writes adType by its enum name.
 */
fun AdRequestAndResponseData.toJson(): JSONObject {
    return JSONObject().apply {
        put("adType", adType.name)
        put("requestedFloor", requestedFloor)
        put("sessionNumber", sessionNumber)
        put("requestTimestamp", requestTimestamp)
        put("success", success)
        put("adRevenue", adRevenue)
    }
}
