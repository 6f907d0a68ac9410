/*
 * A rewarded interstitial loaded by key that reports to one listener and shows on an activity with
 * a reward callback; its network name may be null.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

import android.app.Activity

interface TTPRewardedInterstitialAd {
    fun setAdListener(listener: TTPRewardedInterstitialAdListener)
    fun loadAd(key: String)
    fun show(activity: Activity, listener: TTPEarnedRewardListener)
    fun getAdNetwork(): String?
    fun isLoaded(): Boolean
}
