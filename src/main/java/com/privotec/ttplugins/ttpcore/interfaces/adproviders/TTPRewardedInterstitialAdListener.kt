/*
 * Unlike the game-facing listener, these callbacks carry the TTPAd itself and revenue figures.
 * Only a failed show comes without an ad, and the revenue at load may be null.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

/** What a rewarded interstitial ad object tells its provider. */
interface TTPRewardedInterstitialAdListener {
    fun onLoaded(ad: TTPAd, revenue: Double?)
    fun onFailedToLoad(ad: TTPAd, errorMessage: String)
    fun onShown(ad: TTPAd)
    fun onClosed(ad: TTPAd)
    fun onClick(ad: TTPAd)
    fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData)
    fun onShowFailed(errorMessage: String?)
    fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData)
    fun onAdRevenueReceived(revenue: Double)
}
