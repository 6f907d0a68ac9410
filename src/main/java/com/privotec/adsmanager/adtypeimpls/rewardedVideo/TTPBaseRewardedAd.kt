/*
 * Wraps an AppLovin MAX rewarded ad. It loads the ad under a key, forwards MAX load, display,
 * click, reward and revenue events to the rewarded-ads listener and the optional spend listener,
 * and schedules reloads with exponential backoff. Subclasses supply adUnitId and decide what
 * happens on a load failure and on close, using loadAdWithKey and cacheAdWithDelay. A connectivity
 * listener runs a pending delayed retry at once when the connection returns. rewardedAd is
 * lateinit and only set by loadAdWithKey, so show, disable and maxAdUnitId need a load to have
 * started first. disable() detaches from MAX and stops further loads.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedVideo

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.privotec.adsmanager.TTPAdmobBaseAd
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import java.util.UUID
import kotlin.math.min
import kotlin.math.pow

abstract class TTPBaseRewardedAd(
    serviceMap: TTPServiceManager.ServiceMap,
    protected val rewardedAdsListener: TTPRewardedAdsListener,
    private val amazonExtras: Pair<String, Any>?,
    protected val adSpendListener: AdSpendListener?
) : TTPAdmobBaseAd(serviceMap) {

    /**
     * Set only by killObject and never reset; once true, loadAdWithKey returns without loading.
     */
    private var shouldBeKilled = false

    /**
     * Set by disable(); it blocks loadAdWithKey and makes a pending delayed retry skip its load.
     */
    private var disabled = false

    /**
     * Set by show; invoked when the ad is hidden or fails to display, and cleared by disable.
     */
    protected var currentOnDismiss: (() -> Unit)? = null

    /**
     * Set by show; onUserRewarded reads it, so reward events rely on show having run first.
     */
    protected lateinit var earnedRewardListener: TTPEarnedRewardListener

    /**
     * Last known connectivity state, used to spot an offline-to-online change.
     */
    private var connected = false

    /**
     * Uses the main looper, so delayed retries run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        initializeConnectivity(serviceMap)
    }

    /**
     * The pending delayed retry, if any, kept so a reconnect can remove it and run it early. Only
     * the most recent one is tracked.
     */
    private var cacheLocationRunnable: Runnable? = null

    /**
     * Count of consecutive delayed retries. It is reset to 0 by a successful load or by
     * reconnection.
     */
    private var cachingRetryAttempt = 0

    protected var maxNetworkName: String? = null

    /**
     * Each paid event is tagged with this ad unit id before it is forwarded. The Mintegral
     * postback follows.
     */
    private val maxAdRevenueListener = MaxAdRevenueListener { ad: MaxAd ->
        val data = createILRDData(ad)
        data.adUnitId = adUnitId
        rewardedAdsListener.onAdRevenuePaid(this, data)
        mintegralROASDataPostback(ad)
    }

    protected open var isWaterfall = false
    /**
     * Resets the retry counter so that the next failure backs off from 2 seconds again. Network
     * and waterfall are stored before the listener is notified.
     */
    protected open fun processAdLoaded(ad: MaxAd) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")
        cachingRetryAttempt = 0
        mAdNetwork = extractAdNetwork(ad)
        maxWaterfall = ad.waterfall
        sendAdLoadedBreadcrumb(ad, "REWARDED_VIDEO")
        rewardedAdsListener.onLoaded(this, ad.revenue, adUnitId, isWaterfall)
        rewardedAdsListener.onAdIsReady(adNetwork)
        rewardedAdsListener.onAdRevenueReceived(ad.revenue)
    }

    private val maxRewardedAdListener: MaxRewardedAdListener = object : MaxRewardedAdListener {

        override fun onAdLoaded(ad: MaxAd) {
            processAdLoaded(ad)
            adSpendListener?.onAdLoadFinished(true)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            val data = createILRDData(ad)
            data.adUnitId = adUnitId

            maxNetworkName = ad.networkName
            rewardedAdsListener.onILRDDataReceived(this@TTPBaseRewardedAd, data, adUnitId)
            rewardedAdsListener.onShown(this@TTPBaseRewardedAd)
        }

        // Order matters. The caller's dismiss callback runs first, then listeners are told of the
        // close, and only then does onAdClosed run, which may start the next load.
        override fun onAdHidden(ad: MaxAd) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            currentOnDismiss?.invoke()
            rewardedAdsListener.onClosed(this@TTPBaseRewardedAd)
            adSpendListener?.onAdSpent()
            onAdClosed()
        }

        override fun onAdClicked(ad: MaxAd) {
            rewardedAdsListener.onClick(this@TTPBaseRewardedAd)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            processAdLoadFailed(error)
        }

        // A display failure is handled like a close, so the caller's dismiss callback still runs
        // and the subclass still gets onAdClosed.
        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            rewardedAdsListener.onShowFailed(this@TTPBaseRewardedAd, error.message, null)
            currentOnDismiss?.invoke()
            adSpendListener?.onAdSpent()
            onAdClosed()
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            earnedRewardListener.onUserEarnedReward(reward.amount, reward.label, adNetwork)
        }
    }

    private fun initializeConnectivity(serviceMap: TTPServiceManager.ServiceMap) {
        val reachabilityManager = serviceMap.getService(TTPConnectivityManager::class.java)
        connected = reachabilityManager.isConnectedToTheInternet()
        // Only an offline-to-online transition triggers the early retry. Repeated "connected"
        // events do nothing.
        reachabilityManager.addListener { aboutToBeConnected: Boolean ->
            // Retry a pending delayed load right away once the connection comes back
            if (aboutToBeConnected && !connected) {
                Log.d(tag, "reachabilityChangedRV")
                cancelCachingDelay()
            }
            connected = aboutToBeConnected
        }
    }

    protected abstract val adUnitId: String?

    protected abstract fun onAdClosed()
    abstract fun startCaching()
    protected abstract fun processAdLoadFailed(error: MaxError)

    /**
     * Removes the pending retry from the handler and runs it synchronously on the calling thread.
     * From disable(), disabled is already true, so the runnable skips its load.
     */
    private fun cancelCachingDelay() {
        cachingRetryAttempt = 0
        if (cacheLocationRunnable != null) {
            handler.removeCallbacks(cacheLocationRunnable!!)
            cacheLocationRunnable?.run()
        }
        cacheLocationRunnable = null
    }

    protected fun cacheAdWithDelay(loadClosure: () -> Unit) {
        // Exponential backoff: 2^attempt seconds, capped at 2^6
        val retryDelay = 2.0.pow(min(6, ++cachingRetryAttempt)).toLong()
        cacheLocationRunnable = Runnable {
            if (!disabled) {
                loadClosure.invoke()
            }
        }

        handler.postDelayed(cacheLocationRunnable!!, retryDelay * 1000)
    }

    /**
     * Each call makes a new request id, reports the request, and gets the MAX instance for the key
     * with the current activity. It then attaches both listeners and the optional Amazon extra
     * before loading.
     */
    protected fun loadAdWithKey(key: String, disableAutoRetries: Boolean) {
        if (shouldBeKilled || disabled) {
            Log.d(tag, "loadAdWithKey: ad loading is disabled, returning shouldBeKilled=$shouldBeKilled, disabled=$disabled")
            return
        }

        Log.d(tag, "loadAdWithKey: key=$key")
        // Marks the rewarded video as not cached before a new request.
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, false)
        val requestId = UUID.randomUUID().toString()
        this.adRequestId = requestId
        rewardedAdsListener.sendAdRequest(adUnitId, requestId)

        rewardedAd = MaxRewardedAd.getInstance(key, mAppInfo.activity)
        rewardedAd.setListener(maxRewardedAdListener)
        rewardedAd.setRevenueListener(maxAdRevenueListener)
        if (amazonExtras != null) {
            rewardedAd.setLocalExtraParameter(amazonExtras.first, amazonExtras.second)
        }

        if (disableAutoRetries) {
            Log.d(tag, "loadAdWithKey: disabling auto retries")
            rewardedAd.setExtraParameter("disable_auto_retries", "true")
        }
        rewardedAd.loadAd()
    }

    /**
     * Only the key-based loadAdWithKey path is supported.
     */
    override fun loadAd(key: String?) {
        throw IllegalStateException("loadAd(key: String?) is not supported for ${this::class.java.simpleName}")
    }

    /**
     * The initialization check makes this return false before the first load instead of throwing.
     */
    override fun isLoaded(): Boolean {
        return ::rewardedAd.isInitialized && rewardedAd.isReady
    }

    /**
     * Callbacks are stored before showAd so MAX events can find them. If the ad is not ready,
     * onDismiss runs immediately and nothing is shown.
     */
    fun show(listener: TTPEarnedRewardListener, onDismiss: () -> Unit) {
        currentOnDismiss = onDismiss
        earnedRewardListener = listener
        if (rewardedAd.isReady) {
            rewardedAd.showAd()
        } else {
            Log.d(tag, "show: ad is not ready")
            onDismiss()
        }
    }

    private lateinit var rewardedAd: MaxRewardedAd

    /**
     * For example, a start 1500 ms ago gives 1.5.
     */
    protected fun getLoadingTimeInSeconds(startTime: Long): Double = (System.currentTimeMillis() - startTime) / 1000.0

    override fun maxAdFormat() = MaxAdFormat.REWARDED.label
    override fun maxAdUnitId() = rewardedAd.adUnitId

    /**
     * The listener is told first and the callbacks are neutralised. Pending retries are then
     * cancelled, and MAX events are detached so later events no longer reach this object.
     */
    fun disable() {
        rewardedAdsListener.disableAd()
        currentOnDismiss = null
        // Rewards arriving after the ad was disabled are ignored
        earnedRewardListener = object : TTPEarnedRewardListener {
            override fun onUserEarnedReward(amount: Int, label: String?, adNetwork: String?) {
            }
        }
        disabled = true
        cancelCachingDelay()
        rewardedAd.setListener(null)
        rewardedAd.setRevenueListener(null)
    }

    /**
     * Only blocks future loads. Listeners and any pending retry are left in place, although a
     * retry that calls loadAdWithKey will return early.
     */
    fun killObject() {
        shouldBeKilled = true
    }

    override fun maxNetworkName() = maxNetworkName

}
