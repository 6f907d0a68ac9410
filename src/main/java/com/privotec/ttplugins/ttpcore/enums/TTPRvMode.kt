package com.privotec.ttplugins.ttpcore.enums

/** Rewarded videos either run with their ad unit key or are disabled. */
sealed class TTPRvMode {
    object Disabled : TTPRvMode()
    data class Rewarded(val key: String) : TTPRvMode()
}
