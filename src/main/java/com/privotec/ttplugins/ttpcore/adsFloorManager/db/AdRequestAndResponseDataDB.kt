/*
 * Room database with one table of ad request and response records, exposing the DAO that queries
 * it.
 */
package com.privotec.ttplugins.ttpcore.adsFloorManager.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [AdRequestAndResponseData::class], version = 2, exportSchema = false)
abstract class AdRequestAndResponseDataDB : RoomDatabase() {
    abstract fun adRequestAndResponseDataDao(): AdRequestAndResponseDataDAO
}
