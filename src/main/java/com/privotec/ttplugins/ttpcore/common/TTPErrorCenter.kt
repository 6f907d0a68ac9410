/*
 * One process-wide instance, reached through sharedInstance. Each record call logs the code at
 * error level and then appends it, keeping duplicates and their order.
 */
package com.privotec.ttplugins.ttpcore.common

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps and logs each error code the plug-in records. */
class TTPErrorCenter private constructor() {

    private val errorCodes = CopyOnWriteArrayList<TTPErrorCode>()

    /**
     * Returns the live list under a read-only type, not a copy.
     */
    val recordedErrorCodes: List<TTPErrorCode>
        get() = errorCodes

    fun recordErrorCode(errorCode: TTPErrorCode) {
        Log.e(TAG, "recordErrorCode: ${errorCode.name} rawValue=${errorCode.rawValue}")
        errorCodes.add(errorCode)
    }

    companion object {
        private const val TAG = "TTPErrorCenter"
        private val instance = TTPErrorCenter()

        @JvmStatic
        fun sharedInstance() = instance
    }
}
