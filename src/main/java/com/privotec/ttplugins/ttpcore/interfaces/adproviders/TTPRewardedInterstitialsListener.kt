/*
 * Game-facing events that carry only a nullable network name, error text, ILRD parameters already
 * turned into a String, and the reward's amount and label.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

/** The game's rewarded interstitial events. */
interface TTPRewardedInterstitialsListener {
    fun onAdLoaded(adNetwork: String?)
    fun onAdFailedToLoad(adNetwork: String?, error: String)
    fun onAdShown(adNetwork: String?)
    fun onAdClosed(adNetwork: String?)
    fun onAdClicked(adNetwork: String?)
    fun onILRD(parameters: String)
    fun onAdFailedToShow(error: String?)
    fun onUserEarnedReward(amount: Int, label: String?, adNetwork: String?)
}
