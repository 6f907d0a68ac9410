package com.privotec.ttplugins.ttpcore.common

import java.io.IOException

class TTPFileUtils {
    /** The bytes of an asset of the host app, or null when it is absent. */
    fun getConfiguration(path: String, appInfo: TTPAppInfo): ByteArray? = try {
        appInfo.activity.assets.open(path).use { it.readBytes() }
    } catch (e: IOException) {
        null
    }
}
