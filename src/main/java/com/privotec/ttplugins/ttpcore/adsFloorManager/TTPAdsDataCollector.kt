package com.privotec.ttplugins.ttpcore.adsFloorManager

import android.content.Context
import android.util.Log
import androidx.room.Room
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.adsFloorManager.db.AdRequestAndResponseData
import com.privotec.ttplugins.ttpcore.adsFloorManager.db.AdRequestAndResponseDataDAO
import com.privotec.ttplugins.ttpcore.adsFloorManager.db.AdRequestAndResponseDataDB
import com.privotec.ttplugins.ttpcore.adsFloorManager.db.toJson
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Collects and manages ad request/response data for floor price learning.
 * Uses Room database to store data and for thread safety while disk access.
 */
class TTPAdsDataCollector(
    private val sessionManager: TTPSessionMgr,
    context: Context,
) {

    companion object {
        const val TAG = "TTPAdsDataCollectorImpl"
    }

    // Create a CoroutineScope for database operations (writing to the disk)
    private val dbScope = CoroutineScope(Dispatchers.IO)
    private val dbDao: AdRequestAndResponseDataDAO
    
    // Pending requests waiting for response (adRequestId -> PendingAdRequest)
    private val pendingRequestMap = ConcurrentHashMap<Int, PendingAdRequest>()

    /**
     * Session number and timestamp are taken at request time, so the stored record reflects when
     * the ad was requested, not when it answered.
     */
    private data class PendingAdRequest(
        val adRequestId: Int,
        val adType: TTPAdType,
        val requestedFloor: Double,
        val sessionNumber: Long,
        val requestTimestamp: Long
    )

    init {
        // Get database instance and DAO
        val db = Room.databaseBuilder(
            context.applicationContext,
            AdRequestAndResponseDataDB::class.java,
            "ad-request-and-response-data-db"
        ).build()
        dbDao = db.adRequestAndResponseDataDao()
    }

    /**
     * Track an ad request with its requested floor.
     */
    fun trackAdRequest(adType: TTPAdType, adRequestId: Int, requestedFloor: Double) {
        Log.d(TAG, "trackAdRequest:: adRequestId: $adRequestId, adType: $adType, requestedFloor: $requestedFloor.")

        // Tracking an id again replaces its earlier pending entry. Entries stay here until a
        // response arrives for that id.
        pendingRequestMap[adRequestId] = PendingAdRequest(
            adRequestId = adRequestId,
            adType = adType,
            requestedFloor = requestedFloor,
            sessionNumber = sessionManager.getSessionNumber(),
            requestTimestamp = System.currentTimeMillis()
        )
    }

    /**
     * Record the response for a previously tracked ad request.
     * Move the data from the pending map to the database.
     */
    fun recordAdResponse(adRequestId: Int, success: Boolean, adRevenue: Double) {
        Log.d(TAG, "recordAdResponse:: adRequestId: $adRequestId, success: $success, adRevenue: $adRevenue.")

        if (pendingRequestMap.containsKey(adRequestId)) {
            // Another thread may remove the entry between containsKey and this read, so the value
            // can still be null.
            val pendingRequest = pendingRequestMap[adRequestId]

            if (pendingRequest != null) {
                val completeAdRequestData = AdRequestAndResponseData(
                    adType = pendingRequest.adType,
                    adRevenue = adRevenue,
                    sessionNumber = pendingRequest.sessionNumber,
                    requestTimestamp = pendingRequest.requestTimestamp,
                    success = success,
                    requestedFloor = pendingRequest.requestedFloor
                )
                // The write happens after this method returns. A getSessionData call made right
                // after may not see this record yet.
                dbScope.launch { dbDao.upsert(completeAdRequestData) }
            }
        } else {
            Log.e(TAG, "completeAdRequest:: pending request with id: $adRequestId not found.")
        }

        // Removal runs whether or not a record was written, so a second response for the same id
        // finds nothing and only logs an error.
        pendingRequestMap.remove(adRequestId)
    }

    /**
     * Get session data for a specific ad type.
     * Returns JSON arrays for previous session and current session.
     * This is an async operation that will call the callback when data is ready.
     */
    fun getSessionData(adType: TTPAdType, callback: (previousSessionData: JSONArray, currentSessionData: JSONArray) -> Unit) {
        // The session number is read before launching, so both queries use the session current at
        // call time even if it changes before the coroutine runs.
        val currentSession = sessionManager.getSessionNumber()
        
        dbScope.launch {
            // Get previous session data (completed requests)
            val previousSessionJson = JSONArray()
            val previousSessionRecords = dbDao.getAllByPreviousSessionAndType(currentSession, adType)
            previousSessionRecords.forEach { record ->
                previousSessionJson.put(record.toJson())
            }
            
            // Get current session data
            val currentSessionJson = JSONArray()
            val currentSessionRecords = dbDao.getAllBySessionAndType(currentSession, adType)
            currentSessionRecords.forEach { record ->
                currentSessionJson.put(record.toJson())
            }

            Log.d(TAG, "getSessionData:: previous session records: ${previousSessionRecords.size}, " +
                       "current session records: ${currentSessionRecords.size}")
                        
            // The callback runs on a Dispatchers.IO thread, not on the caller's thread, and only
            // after both queries finish.
            callback(previousSessionJson, currentSessionJson)
        }
    }
    
    /**
     * Clean up old session data.
     */
    fun cleanupOldSessions() {
        // The session is read before launching for the same reason as in getSessionData.
        val currentSession = sessionManager.getSessionNumber()
        dbScope.launch {
            val deletedCount = dbDao.cleanupOldSessions(currentSession)
            Log.d(TAG, "cleanupOldSessions:: deleted $deletedCount old records")
        }
    }

}
