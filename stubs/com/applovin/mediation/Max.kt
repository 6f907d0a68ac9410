// Stand-in for the AppLovin MAX mediation SDK (com.applovin.mediation), an ad service that is not
// rebuilt here: only the members this plug-in calls. MaxStandIn is the stand-in's "server" side,
// set by the host or a test.
package com.applovin.mediation

interface MaxAd {
    val revenue: Double
    val networkName: String
    val waterfall: MaxAdWaterfallInfo?
    val adUnitId: String
    val format: MaxAdFormat
}

class MaxAdFormat private constructor(val label: String) {
    companion object {
        @JvmField val REWARDED = MaxAdFormat("REWARDED")
        @JvmField val INTERSTITIAL = MaxAdFormat("INTER")
        @JvmField val REWARDED_INTERSTITIAL = MaxAdFormat("REWARDED_INTER")
    }
}

class MaxAdWaterfallInfo(val name: String)

class MaxError(val message: String)

class MaxReward(val amount: Int, val label: String)

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}

/** What the stand-in's ad units serve: every unit fills unless it is listed as unfilled. */
object MaxStandIn {
    val unfilledAdUnitIds: MutableSet<String> = mutableSetOf()
    val revenueByAdUnitId: MutableMap<String, Double> = mutableMapOf()
    const val NETWORK_NAME = "AppLovin"
    val reward = MaxReward(1, "coins")
    const val DEFAULT_REVENUE = 0.001
}
