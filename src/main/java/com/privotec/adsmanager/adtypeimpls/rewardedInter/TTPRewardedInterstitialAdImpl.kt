/*
 * Wraps one MaxRewardedInterstitialAd per load. loadAd creates it with this object as both its
 * event and revenue listener, and the MAX callbacks then fill in the base ad's network and
 * waterfall and pass each event on to the ad listener. setAdListener has to come before loadAd,
 * since events that arrive while no listener is set are dropped. show keeps the earned-reward
 * listener, which onUserRewarded later calls with the network found at load time.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedInter

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedInterstitialAd
import com.privotec.adsmanager.TTPAdmobBaseAd
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialAdListener
import java.util.UUID

/** One MAX rewarded interstitial, loaded with a key and shown once. */
class TTPRewardedInterstitialAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap),
    TTPRewardedInterstitialAd, MaxRewardedAdListener, MaxAdRevenueListener {

    private var adListener: TTPRewardedInterstitialAdListener? = null
    private var earnedRewardListener: TTPEarnedRewardListener? = null
    private var rewardedInterstitialAd: MaxRewardedInterstitialAd? = null
    private var maxNetworkName: String? = null

    override fun setAdListener(listener: TTPRewardedInterstitialAdListener) {
        adListener = listener
    }

    override fun loadAd(key: String) {
        // A fresh request id for each load, reported by getAdapterResponseInfo alongside the
        // network and waterfall.
        adRequestId = UUID.randomUUID().toString()
        rewardedInterstitialAd = MaxRewardedInterstitialAd(key, mAppInfo.activity).apply {
            setListener(this@TTPRewardedInterstitialAdImpl)
            setRevenueListener(this@TTPRewardedInterstitialAdImpl)
            loadAd()
        }
    }

    override fun show(activity: Activity, listener: TTPEarnedRewardListener) {
        // If nothing is loaded or the ad isn't ready, show returns at once and the reward listener
        // is not stored.
        val ad = rewardedInterstitialAd?.takeIf { it.isReady } ?: return
        earnedRewardListener = listener
        ad.showAd()
    }

    override fun isLoaded() = rewardedInterstitialAd?.isReady == true

    override fun onAdLoaded(ad: MaxAd) {
        mAdNetwork = extractAdNetwork(ad)
        maxWaterfall = ad.waterfall
        sendAdLoadedBreadcrumb(ad, "REWARDED_INTERSTITIAL")
        // The load's revenue is sent twice: first with the loaded callback, then as a revenue
        // report.
        adListener?.onLoaded(this, ad.revenue)
        adListener?.onAdRevenueReceived(ad.revenue)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        adListener?.onFailedToLoad(this, error.message)
    }

    override fun onAdDisplayed(ad: MaxAd) {
        // Captured only at display, so maxNetworkName() stays null until the ad has shown.
        maxNetworkName = ad.networkName
        adListener?.onShown(this)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        // One ILRD object is built and given to both callbacks before the Mintegral check.
        val data = createILRDData(ad)
        adListener?.onILRDDataReceived(this, data)
        adListener?.onAdRevenuePaid(this, data)
        mintegralROASDataPostback(ad)
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        // adNetwork is the value set in onAdLoaded, e.g. "max-applovin", not the raw name captured
        // at display.
        earnedRewardListener?.onUserEarnedReward(reward.amount, reward.label, adNetwork)
    }

    override fun onAdHidden(ad: MaxAd) {
        adListener?.onClosed(this)
    }

    override fun onAdClicked(ad: MaxAd) {
        adListener?.onClick(this)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        adListener?.onShowFailed(error.message)
    }

    override fun maxAdFormat(): String = MaxAdFormat.REWARDED_INTERSTITIAL.label
    override fun maxAdUnitId(): String? = rewardedInterstitialAd?.adUnitId
    override fun maxNetworkName(): String? = maxNetworkName
    override fun getTag() = "TTPRewardedInterstitialAdImpl"
}
