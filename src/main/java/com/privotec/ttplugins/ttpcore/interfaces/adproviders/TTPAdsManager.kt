/*
 * Builds a rewarded video manager bound to a listener, gives the rewarded interstitial ad, and
 * names the platform and the default network.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

/** Makes the MAX ad objects. */
interface TTPAdsManager {
    fun createRewardedVideoManager(listener: TTPRewardedAdsListener): TTPRewardedVideoManager
    fun getAdPlatform(): String
    fun getRewardedInterstitialAd(): TTPRewardedInterstitialAd
    fun getDefaultNetworkName(): String
}
