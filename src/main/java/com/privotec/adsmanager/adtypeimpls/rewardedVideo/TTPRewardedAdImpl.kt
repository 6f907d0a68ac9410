/*
 * A rewarded ad bound to one fixed key, which is also its ad unit id, and a location. Every close
 * or display failure triggers an immediate reload. Every load failure reports to the listeners and
 * then schedules a backed-off retry. An optional one-shot callback signals the end of the first
 * caching attempt, whether it succeeds or fails.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener

class TTPRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val key: String,
    private val location: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    amazonExtras: Pair<String, Any>? = null,
    adSpendListener: AdSpendListener? = null
) : TTPBaseRewardedAd(serviceMap, rewardedAdsListener, amazonExtras, adSpendListener) {

    companion object {
        private const val TAG = "TTPRewardedAdImpl"
    }

    /**
     * One-shot. It is cleared after the first call, so later loads and retries never invoke it.
     */
    private var onCachingFinished: (() -> Unit)? = null

    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        loadAdWithKey(adUnitId, false)
    }

    /** Starts caching and calls onFinished once this first load has finished, loaded or failed. */
    fun startCaching(onFinished: () -> Unit) {
        onCachingFinished = onFinished
        startCaching()
    }

    fun getLocation() = location

    private fun finishCaching() {
        onCachingFinished?.invoke()
        onCachingFinished = null
    }

    override fun processAdLoaded(ad: MaxAd) {
        super.processAdLoaded(ad)
        finishCaching()
    }

    /**
     * Failures report "max-unknown" as the network. The retry goes back through loadAdWithKey, so
     * the killed and disabled checks still apply.
     */
    override fun processAdLoadFailed(error: MaxError) {
        mAdNetwork = "max-unknown"
        rewardedAdsListener.onFailedToLoad(this, error.message, adUnitId, true, isWaterfall)
        rewardedAdsListener.onAdIsNotReady(error.message, mAdNetwork)
        adSpendListener?.onAdLoadFinished(false)
        finishCaching()

        cacheAdWithDelay {
            loadAdWithKey(adUnitId, false)
        }
    }

    /**
     * Reloads immediately after a close or display failure, with no backoff delay.
     */
    override fun onAdClosed() {
        loadAdWithKey(adUnitId, false)
    }

    override val adUnitId: String
        get() = key

    override fun getTag() = TAG
}
