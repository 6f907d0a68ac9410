package com.privotec.ttplugins.ttpcore.adsFloorManager.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType

/**
 * Only success and adRevenue can change; request fields stay fixed once built.
 */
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
