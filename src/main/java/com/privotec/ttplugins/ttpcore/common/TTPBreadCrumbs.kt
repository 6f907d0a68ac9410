package com.privotec.ttplugins.ttpcore.common

import java.util.concurrent.ConcurrentHashMap

/** The crash tool's custom keys: the last value set under each key. */
object TTPBreadCrumbs {
    const val RV_CACHED = "rvCached"

    val customKeys: MutableMap<String, Any> = ConcurrentHashMap()

    @JvmStatic
    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    @JvmStatic
    fun setCustomKey(key: String, value: Boolean) {
        customKeys[key] = value
    }
}
