/*
 * Owns the rewarded video and rewarded interstitial providers and acts as their event sink. Each
 * provider gets this object and reports its requests, load info and ready or not-ready results
 * through it, and these become ads-type analytics events.
 */
package com.privotec.ttplugins.adproviders

import com.privotec.ttplugins.adproviders.rewardedinter.AdmobRewardedInterstitialsProvider
import com.privotec.ttplugins.adproviders.rvs.AdmobRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider
import org.json.JSONObject

/** Creates the rewarded video and rewarded interstitial providers and sends their load events. */
class TTPAdProviderImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdProviderInternal {

    /**
     * Declared before the providers because property initializers run in order, so analytics is
     * already set if a provider's constructor sends an event. A null analytics service drops every
     * event.
     */
    private val analytics: Analytics? = serviceMap.getService(Analytics::class.java)
    val rewardedAdsProvider: TTPRewardedAdsProvider = AdmobRewardedAdsProvider(serviceMap, this)
    val rewardedInterstitialsProvider: TTPRewardedInterstitialsProvider = AdmobRewardedInterstitialsProvider(serviceMap, this)

    override fun sendAdRequestEvent(adType: TTPAdType, adUnitId: String?, adRequestId: String?) {
        // putOpt leaves out null values, so a missing ad unit or request id drops its key rather
        // than writing null.
        logEvent("adRequest", JSONObject().put("adType", adType.name).putOpt("adUnitId", adUnitId).putOpt("adRequestId", adRequestId))
    }

    override fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfo: JSONObject?, adUnitId: String?) {
        logEvent("adLoadedInfo", JSONObject().put("adType", adType.name).putOpt("responseInfo", adapterResponseInfo).putOpt("adUnitId", adUnitId))
    }

    override fun sendAdReadyEvent(
        isReady: Boolean, adNetwork: String?, adType: TTPAdType, ad: TTPAd?, revenue: Double?,
        errorMessage: String?, adUnitId: String?, loadTimeInSeconds: Double?
    ) {
        // The ad unit falls back to the ad's own MAX unit id; if both are null, the key is left
        // out.
        val params = JSONObject().put("adType", adType.name).putOpt("adNetwork", adNetwork).putOpt("revenue", revenue)
            .putOpt("error", errorMessage).putOpt("adUnitId", adUnitId ?: ad?.maxAdUnitId()).putOpt("loadTime", loadTimeInSeconds)
        logEvent(if (isReady) "adReady" else "adNotReady", params)
    }

    private fun logEvent(name: String, params: JSONObject) {
        // These are the same flags TTPImpressionHandler passes; TTPFirebaseAgent reads the last
        // one as toFirebase and ignores toServer.
        analytics?.logEvent(Analytics.ADS_EVENT_TYPE, name, params, false, true)
    }
}
