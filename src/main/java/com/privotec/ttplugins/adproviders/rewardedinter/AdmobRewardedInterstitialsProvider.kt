/*
 * Wraps a rewarded-interstitial ad from the ads manager so the plugin can load it, show it and
 * pass its lifecycle to one registered listener. loadAd gets a fresh ad object and attaches a
 * callback. That callback reports load results and impressions to the ad provider and the
 * impression handler, then forwards them to the listener. show stores the placement location and
 * shows the current ad on the app's activity, forwarding any earned reward. The other methods read
 * from whichever ad object the last loadAd stored. Callbacks that arrive while no listener is set
 * are dropped.
 */
package com.privotec.ttplugins.adproviders.rewardedinter

import android.app.Activity
import android.util.Log

import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider

import org.json.JSONObject

class AdmobRewardedInterstitialsProvider(serviceMap: TTPServiceManager.ServiceMap, private val adProvider: TTPAdProviderInternal) :
    TTPRewardedInterstitialsProvider {
    private val adType: TTPAdType = TTPAdType.REWARDED_INTERSTITIAL
    private var rewardedInterstitialListener: TTPRewardedInterstitialsListener? = null
    /**
     * Replaced on every loadAd call. While it is null, show does nothing, loaded returns false and
     * getAdNetwork falls back to the default name.
     */
    private var rewardedInterstitialAd: TTPRewardedInterstitialAd? = null
    private val impressionHandler: TTPImpressionHandler = TTPImpressionHandler(serviceMap, adType)
    /**
     * Resolved once at construction, so every show call uses this same Activity.
     */
    private val activity: Activity = serviceMap.getService(TTPAppInfo::class.java).getActivity()
    private val adsManager: TTPAdsManager = serviceMap.getService(TTPAdsManager::class.java)

    override fun loadAd(key: String) {
        Log.d(TAG, "loadAd::key=$key")
        // Each call drops the previous ad reference. If the manager returns null, no callback is
        // attached and the loadAd call below does nothing, but the request event is still sent.
        rewardedInterstitialAd = adsManager.getRewardedInterstitialAd()
        rewardedInterstitialAd?.setAdListener(object : TTPRewardedInterstitialAdListener {

            override fun onLoaded(ad: TTPAd, revenue: Double?) {
                Log.d(TAG, "loadAd::onAdLoaded: ")
                adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo())
                // The ready event names the network through this provider's getAdNetwork(), which
                // is the stored ad's network. The listener instead gets the network from the
                // callback's own ad.
                adProvider.sendAdReadyEvent(true, getAdNetwork(), adType, ad, revenue, null, null, null)
                rewardedInterstitialListener?.onAdLoaded(ad.getAdNetwork())
            }

            override fun onFailedToLoad(ad: TTPAd, errorMessage: String) {
                Log.d(TAG, "loadAd::onAdFailedToLoad:error=$errorMessage")
                adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo())
                adProvider.sendAdReadyEvent(false, getAdNetwork(), adType, ad, null, errorMessage, null, null)
                rewardedInterstitialListener?.onAdFailedToLoad(ad.getAdNetwork(), errorMessage)
            }

            override fun onShown(ad: TTPAd) {
                rewardedInterstitialListener?.onAdShown(ad.getAdNetwork())
            }

            override fun onClosed(ad: TTPAd) {
                rewardedInterstitialListener?.onAdClosed(ad.getAdNetwork())
            }

            override fun onClick(ad: TTPAd) {
                rewardedInterstitialListener?.onAdClicked(ad.getAdNetwork())
            }

            override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
                Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=${ilrdData.getRevenue()}")
                // The impression handler processes the ILRD data first. The listener then receives
                // Unity-formatted parameters built from the same data.
                impressionHandler.handleImpression(ad, ilrdData, null, null)
                rewardedInterstitialListener?.onILRD(impressionHandler.createILRDParametersForUnity(ilrdData, ad.getAdNetwork()))
            }

            override fun onShowFailed(errorMessage: String?) {
                impressionHandler.sendAdShowFailedEvent(adType, errorMessage)
                rewardedInterstitialListener?.onAdFailedToShow(errorMessage)
            }

            override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
            }

            override fun onAdRevenueReceived(revenue: Double) {
            }
        })
        // The request event is sent before loading starts, after the callback is attached.
        adProvider.sendAdRequestEvent(adType, null, null)
        rewardedInterstitialAd?.loadAd(key)
    }

    override fun show(location: String) {
        // The location is stored even when no ad exists and nothing is shown.
        impressionHandler.setLocation(location)
        rewardedInterstitialAd?.show(activity) { rewardItem, rewardAmount, rewardType ->
            rewardedInterstitialListener?.onUserEarnedReward(rewardItem, rewardAmount, rewardType)
        }
    }

    override fun getAdNetwork(): String {
        // For example, before any loadAd call this returns the ads manager's default network name.
        return rewardedInterstitialAd?.getAdNetwork() ?: adsManager.getDefaultNetworkName()
    }

    override fun setListener(listener: TTPRewardedInterstitialsListener?) {
        rewardedInterstitialListener = listener
    }

    override fun loaded(): Boolean {
        return rewardedInterstitialAd?.isLoaded() ?: false
    }

    override fun getAdShowEventParameters(): JSONObject? {
        // While no ad is stored, the cast yields null and the handler receives null.
        return impressionHandler.getAdShowEventParameters(rewardedInterstitialAd as TTPAd?)
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject? {
        return impressionHandler.createFirebaseCustomAdImpressionEvent(null, rewardedInterstitialAd as TTPAd?)
    }

    companion object {
        private const val TAG = "AdmobRewardedInterstitialsProvider"
    }
}
