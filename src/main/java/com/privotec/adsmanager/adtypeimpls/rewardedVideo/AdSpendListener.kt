package com.privotec.adsmanager.adtypeimpls.rewardedVideo

/** Told when a rewarded ad's load finished and when a shown ad was spent. */
interface AdSpendListener {
    fun onAdLoadFinished(success: Boolean)
    fun onAdSpent()
}
