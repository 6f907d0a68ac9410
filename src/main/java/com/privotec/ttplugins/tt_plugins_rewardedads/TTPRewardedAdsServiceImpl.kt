/*
 * Sits between the rewarded video provider and the game. It registers itself as the provider's
 * listener, feeds each RV revenue to the backfill, and then forwards every event unchanged to the
 * game's listener. Shows and readiness checks go through TTPInterRVBackfill, which also gets
 * interstitial revenue from TTPInterstitialsImpl, while internalShow is the direct provider show.
 * The ad unit key is read once, from the rewardedAds config, at construction.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoEventsListener

/**
 * The game's rewarded video service: configures its provider from the game's config, passes every
 * event on to the game's listener, and shows through the interstitial backfill.
 */
class TTPRewardedAdsServiceImpl(serviceMap: TTPServiceManager.ServiceMap, private val provider: TTPRewardedAdsProvider) :
    TTPRewardedVideoEventsListener {

    /**
     * The backfill is given this service, so each side can reach the other.
     */
    val backfill = TTPInterRVBackfill(this, serviceMap.getService(Interstitials::class.java))
    private val key = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("rewardedAds")
        .optString("rewardedAdsAdMobKey", "")
    private var listener: TTPRewardedVideoEventsListener? = null

    init {
        // Set at construction, so provider events reach this service from the start.
        provider.setListener(this)
    }

    /** Starts caching with the configured key; "disable" or no key leaves rewarded videos off. */
    fun start() {
        // For example, a missing rewardedAdsAdMobKey reads as "" and, like "disable", leaves the
        // provider Disabled without caching.
        if (key.isEmpty() || key == "disable") {
            provider.setConfiguration(TTPRvMode.Disabled)
            return
        }
        provider.setConfiguration(TTPRvMode.Rewarded(key))
        provider.startCaching()
    }

    fun setListener(listener: TTPRewardedVideoEventsListener?) {
        this.listener = listener
    }

    fun setRewardListener(listener: TTPEarnedRewardListener?) = provider.setRewardListener(listener)

    fun isReady(mode: TTPInterstitialRvMode) = backfill.isReady(mode)

    fun show(location: String?, mode: TTPInterstitialRvMode) = backfill.show(location, mode)

    fun adIsLoaded() = provider.loaded()

    fun internalShow(location: String?): Boolean {
        // Returns false without showing when the provider has nothing loaded.
        if (!provider.loaded()) return false
        // A null location is shown as "default".
        provider.show(location ?: "default")
        return true
    }

    override fun onAdRevenueReceived(adECPM: Double) {
        // The backfill gets the revenue before the game's listener does.
        backfill.setLoadedRvRevenue(adECPM)
        listener?.onAdRevenueReceived(adECPM)
    }

    /**
     * Each event is forwarded unchanged, and dropped while no game listener is set.
     */
    override fun onAdLoaded(adNetwork: String?) { listener?.onAdLoaded(adNetwork) }
    override fun onAdFailedToLoad(adNetwork: String?, error: String) { listener?.onAdFailedToLoad(adNetwork, error) }
    override fun onAdShown(adNetwork: String?, location: String?) { listener?.onAdShown(adNetwork, location) }
    override fun onAdClosed(adNetwork: String?, location: String?) { listener?.onAdClosed(adNetwork, location) }
    override fun onAdClicked(adNetwork: String?) { listener?.onAdClicked(adNetwork) }
    override fun onAdFailedToShow(adNetwork: String?, error: String?, location: String?) {
        listener?.onAdFailedToShow(adNetwork, error, location)
    }
    override fun onILRD(parameters: String) { listener?.onILRD(parameters) }
    override fun disableAd() { listener?.disableAd() }
}
