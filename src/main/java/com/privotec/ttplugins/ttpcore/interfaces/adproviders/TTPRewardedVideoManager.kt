package com.privotec.ttplugins.ttpcore.interfaces.adproviders

import com.privotec.ttplugins.ttpcore.enums.TTPRvMode

/** Caches rewarded videos per location and shows the one for a location. */
interface TTPRewardedVideoManager {
    fun getKey(): String
    fun setKey(key: String)

    /** A rewarded mode's key becomes the default key. */
    fun setConfiguration(mode: TTPRvMode) {
        if (mode is TTPRvMode.Rewarded) setKey(mode.key)
    }

    fun getLocation(): String

    /** Shows the ad of the location (or the default one) and returns its network. */
    fun show(location: String, listener: TTPEarnedRewardListener): String
    fun isLoaded(location: String? = null): Boolean
    fun startCaching()
    fun getShownRewardedAd(): TTPAd?
}
