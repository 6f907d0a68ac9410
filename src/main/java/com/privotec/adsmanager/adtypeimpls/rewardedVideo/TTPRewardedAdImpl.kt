package com.privotec.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.applovin.mediation.MaxError
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener

class TTPRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val key: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    amazonExtras: Pair<String, Any>?,
    adSpendListener: AdSpendListener?
) : TTPBaseRewardedAd(serviceMap, rewardedAdsListener, amazonExtras, adSpendListener) {

    companion object {
        private const val TAG = "TTPRewardedAdImpl"
    }

    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        loadAdWithKey(adUnitId, false)
    }

    /**
     * Reports the failure, then schedules a retry with growing delay. Success resets the delay in
     * processAdLoaded.
     */
    override fun processAdLoadFailed(error: MaxError) {
        mAdNetwork = "max-unknown"
        rewardedAdsListener.onFailedToLoad(this, error.message, adUnitId, true, isWaterfall)
        rewardedAdsListener.onAdIsNotReady(error.message, mAdNetwork)
        adSpendListener?.onAdLoadFinished(false)

        cacheAdWithDelay {
            loadAdWithKey(adUnitId, false)
        }
    }

    /**
     * Reloads right after a close or a failed show, so the next ad is cached.
     */
    override fun onAdClosed() {
        loadAdWithKey(adUnitId, false)
    }

    override val adUnitId: String
        get() = key

    override fun getTag() = TAG
}
