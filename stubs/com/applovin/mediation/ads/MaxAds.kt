// Stand-in for the AppLovin MAX full-screen ads (com.applovin.mediation.ads): only the members this
// plug-in calls. Like the SDK it answers on the main looper, never inside the call.
package com.applovin.mediation.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.MaxStandIn
import java.util.WeakHashMap

abstract class MaxFullscreenAd internal constructor(val adUnitId: String, private val format: MaxAdFormat) {
    private val handler = Handler(Looper.getMainLooper())
    private var listener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private var loadedAd: MaxAd? = null

    val isReady: Boolean
        get() = loadedAd != null

    fun setListener(listener: MaxAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    /** Settings for the mediated networks, which the stand-in has none of. */
    fun setExtraParameter(key: String, value: String?) {}

    fun setLocalExtraParameter(key: String, value: Any?) {}

    fun loadAd() {
        handler.post {
            if (adUnitId in MaxStandIn.unfilledAdUnitIds) {
                listener?.onAdLoadFailed(adUnitId, MaxError("No fill for $adUnitId"))
            } else {
                val ad = StandInAd(MaxStandIn.revenueByAdUnitId[adUnitId] ?: MaxStandIn.DEFAULT_REVENUE,
                    MaxStandIn.NETWORK_NAME, MaxAdWaterfallInfo("$adUnitId-waterfall"), adUnitId, format)
                loadedAd = ad
                listener?.onAdLoaded(ad)
            }
        }
    }

    /** Displays the loaded ad, pays its revenue, rewards (rewarded formats) and hides it. */
    fun showAd() {
        val ad = loadedAd ?: return
        loadedAd = null
        handler.post {
            listener?.onAdDisplayed(ad)
            revenueListener?.onAdRevenuePaid(ad)
            (listener as? MaxRewardedAdListener)?.onUserRewarded(ad, MaxStandIn.reward)
            listener?.onAdHidden(ad)
        }
    }

    private data class StandInAd(
        override val revenue: Double,
        override val networkName: String,
        override val waterfall: MaxAdWaterfallInfo?,
        override val adUnitId: String,
        override val format: MaxAdFormat
    ) : MaxAd
}

/** One instance per ad unit in an app, as in the SDK. */
class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAd(adUnitId, MaxAdFormat.REWARDED) {
    companion object {
        private val instances = WeakHashMap<Context, MutableMap<String, MaxRewardedAd>>()

        @JvmStatic
        @Synchronized
        fun getInstance(adUnitId: String, context: Context): MaxRewardedAd =
            instances.getOrPut(context.applicationContext) { mutableMapOf() }.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) }
    }
}

class MaxInterstitialAd(adUnitId: String, context: Context) : MaxFullscreenAd(adUnitId, MaxAdFormat.INTERSTITIAL)

class MaxRewardedInterstitialAd(adUnitId: String, context: Context) :
    MaxFullscreenAd(adUnitId, MaxAdFormat.REWARDED_INTERSTITIAL)
