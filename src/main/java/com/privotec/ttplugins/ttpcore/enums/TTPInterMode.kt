/*
 * Interstitial mode: off, one key cached, a waterfall of keys, or a count of ads preloaded under
 * one key.
 */
package com.privotec.ttplugins.ttpcore.enums

sealed class TTPInterMode {
    object Disabled : TTPInterMode()
    data class SingleCaching(val key: String) : TTPInterMode()
    data class Waterfall(val waterfallArray: List<String>) : TTPInterMode()
    data class PreloadCaching(val numOfAds: Int, val key: String) : TTPInterMode()
}
