/*
 * Room access to stored ad request and response records, grouped by session number and ad type;
 * every call is a suspend function, so it must run from a coroutine.
 */
package com.privotec.ttplugins.ttpcore.adsFloorManager.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType

@Dao
interface AdRequestAndResponseDataDAO {
    @Upsert
    suspend fun upsert(data: AdRequestAndResponseData)

    @Query("SELECT * FROM AdRequestAndResponseData WHERE sessionNumber = :sessionNumber AND adType = :adType ORDER BY requestTimestamp ASC")
    suspend fun getAllBySessionAndType(sessionNumber: Long, adType: TTPAdType): List<AdRequestAndResponseData>

    /**
     * Only strictly earlier sessions match, so the session number passed in is excluded.
     */
    @Query("SELECT * FROM AdRequestAndResponseData WHERE sessionNumber < :currentSessionNumber AND adType = :adType")
    suspend fun getAllByPreviousSessionAndType(currentSessionNumber: Long, adType: TTPAdType): List<AdRequestAndResponseData>

    /**
     * Rows of the current session are kept; the returned count is how many rows were deleted.
     */
    @Query("DELETE FROM AdRequestAndResponseData WHERE sessionNumber < :currentSessionNumber")
    suspend fun cleanupOldSessions(currentSessionNumber: Long): Int
}
