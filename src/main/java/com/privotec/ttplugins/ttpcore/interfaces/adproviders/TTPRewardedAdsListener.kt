/*
 * Callbacks from a rewarded ad object to its provider: load results with adECPM, ad unit id and
 * waterfall flags, including whether the failed unit was the last one; readiness by network name;
 * the show lifecycle; ILRD with and without an ad unit id; paid and received revenue; ad requests
 * by id; and a call that disables the ad.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

/** What a rewarded ad object tells its provider. */
interface TTPRewardedAdsListener {
    fun onLoaded(ad: TTPAd, adECPM: Double?, adUnitId: String?, isWaterfall: Boolean)
    fun onAdIsReady(adNetworkName: String)
    fun onAdRevenueReceived(adECPM: Double)
    fun onFailedToLoad(ad: TTPAd, errorMessage: String, adUnitId: String?, isLastAdUnit: Boolean, isWaterfall: Boolean)
    fun onAdIsNotReady(error: String, adNetworkName: String)
    fun onShown(ad: TTPAd)
    fun onClosed(ad: TTPAd)
    fun onClick(ad: TTPAd)
    fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData)
    fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?)
    fun onShowFailed(ad: TTPAd, errorMessage: String?, adUnitId: String?)
    fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData)
    fun sendAdRequest(adUnitId: String?, adRequestId: String)
    fun disableAd()
}
