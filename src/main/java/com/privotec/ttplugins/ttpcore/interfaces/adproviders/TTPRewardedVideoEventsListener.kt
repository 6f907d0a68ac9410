/*
 * Game-facing rewarded video events: networks and locations are nullable Strings, ILRD parameters
 * arrive as one String, revenue comes as adECPM, and disableAd takes no arguments.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

/** The game's rewarded video events. */
interface TTPRewardedVideoEventsListener {
    fun onAdLoaded(adNetwork: String?)
    fun onAdFailedToLoad(adNetwork: String?, error: String)
    fun onAdRevenueReceived(adECPM: Double)
    fun onAdShown(adNetwork: String?, location: String?)
    fun onAdClosed(adNetwork: String?, location: String?)
    fun onAdClicked(adNetwork: String?)
    fun onAdFailedToShow(adNetwork: String?, error: String?, location: String?)
    fun onILRD(parameters: String)
    fun disableAd()
}
