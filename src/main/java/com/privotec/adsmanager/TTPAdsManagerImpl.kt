/*
 * Factory that gives the ads layer its MAX-backed objects, passing the same service map on to each
 * of them.
 */
package com.privotec.adsmanager

import com.privotec.adsmanager.adtypeimpls.rewardedInter.TTPRewardedInterstitialAdImpl
import com.privotec.adsmanager.adtypeimpls.rewardedVideo.TTPRewardedVideoManagerImpl
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoManager

/** This plug-in's ads go through AppLovin MAX. */
class TTPAdsManagerImpl(private val serviceMap: TTPServiceManager.ServiceMap) : TTPAdsManager {

    /**
     * Each call builds a new manager around the given listener; nothing is cached here.
     */
    override fun createRewardedVideoManager(listener: TTPRewardedAdsListener): TTPRewardedVideoManager =
        TTPRewardedVideoManagerImpl(serviceMap, listener)

    override fun getAdPlatform() = "max"

    /**
     * Each call returns a new, unloaded rewarded interstitial, so the caller must keep the one it
     * loads.
     */
    override fun getRewardedInterstitialAd(): TTPRewardedInterstitialAd = TTPRewardedInterstitialAdImpl(serviceMap)

    /**
     * The same value a base ad reports as its network before any load.
     */
    override fun getDefaultNetworkName(): String = TTPAdmobBaseAd.DEFAULT_NETWORK_NAME
}
