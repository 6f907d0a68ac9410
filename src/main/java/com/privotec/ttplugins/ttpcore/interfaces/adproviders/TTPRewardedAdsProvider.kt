/*
 * Sets the mode, starts caching, checks whether an ad is loaded and shows at a location. Game
 * events and rewards go to the listeners set here, and the reward listener may be null.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

import com.privotec.ttplugins.ttpcore.enums.TTPRvMode

interface TTPRewardedAdsProvider {
    fun setConfiguration(mode: TTPRvMode)
    fun show(location: String)
    fun startCaching()
    fun loaded(): Boolean
    fun setListener(listener: TTPRewardedVideoEventsListener)
    fun setRewardListener(listener: TTPEarnedRewardListener?)
}
