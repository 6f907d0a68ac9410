/*
 * Adapts a rewarded video manager, obtained from the ads manager, to the rewarded-ads provider
 * interface, and also serves as that manager's listener. Caching, configuration and show calls go
 * straight to the manager. The manager's load, show, click, close, failure and revenue callbacks
 * come back here, are reported through the ad provider or impression handler, and are passed on to
 * the registered events listener. The first eCPM seen is saved to local storage and set as an
 * analytics user property; later instances read the saved value back instead of recording a new
 * one.
 */
package com.privotec.ttplugins.adproviders.rvs

import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.enums.TTPMediationType
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoManager
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * The constructor resolves all of its services from the service map, so the ads manager, local
 * storage and analytics must already be registered there before construction.
 */
internal class AdmobRewardedAdsProvider(serviceMap: TTPServiceManager.ServiceMap,
                                        private val adProvider: TTPAdProviderInternal)
    : TTPRewardedAdsProvider, TTPRewardedAdsListener {

    /**
     * Both listeners stay null until set, and every forwarding call uses a safe call, so events
     * that arrive before a listener is registered are dropped.
     */
    private var adEventsListener: TTPRewardedVideoEventsListener? = null
    private var earnedRewardListener: TTPEarnedRewardListener? = null
    private val rewardedVideoManager: TTPRewardedVideoManager

    private val localStorage: TTPLocalStorage
    private val analytics: Analytics?

    private val adType = TTPAdType.REWARDED_ADS
    private val impressionHandler = TTPImpressionHandler(serviceMap, adType)
    private val mediationType: TTPMediationType

    /**
     * Set once a first-ad eCPM has been recorded or restored; it blocks any later revenue from
     * overwriting the stored value.
     */
    private var isFirstAdECPMSent = false

    init {
        // Passing this object makes the manager deliver all of its load, show and revenue
        // callbacks to the overrides below.
        rewardedVideoManager = serviceMap.getService(TTPAdsManager::class.java).createRewardedVideoManager(this)
        localStorage = serviceMap.getService(TTPLocalStorage::class.java)
        analytics = serviceMap.getService(Analytics::class.java)

       val adPlatform = serviceMap.getService(TTPAdsManager::class.java).getAdPlatform()
        // Any platform string other than "max" is treated as AdMob, and this choice decides which
        // revenue callback feeds the first-ad eCPM.
        mediationType = if (adPlatform == "max") TTPMediationType.MAX else TTPMediationType.ADMOB


        // A stored value of -1 means no first-ad eCPM has been saved yet
        val adECPM = localStorage.getFloat(USERPREFS_FIRST_AD_ECPM, -1F).takeIf { it != -1F }
        if (adECPM != null){
            // The restored value was multiplied by 1000 before it was saved, so it goes to
            // analytics as is. It is sent again on every construction.
            setUserPropertyECPM(adECPM)
            isFirstAdECPMSent = true
        }
    }

    override fun setConfiguration(mode: TTPRvMode) {
        rewardedVideoManager.setConfiguration(mode)
    }

    override fun show(location: String) {
        // The location is stored before showing so that the shown, closed and show-failed
        // callbacks can report it back to the events listener.
        impressionHandler.location = location
        impressionHandler.interMode = null
        // The reward listener is read when the manager invokes the callback, not when show is
        // called. A listener replaced in the meantime, or cleared to null, therefore decides who
        // gets the reward.
        rewardedVideoManager.show(location) { rewardItem, isServerToServerCompleted, errorMessage ->
            earnedRewardListener?.onUserEarnedReward(rewardItem, isServerToServerCompleted, errorMessage)
        }
    }

    override fun startCaching() {
        rewardedVideoManager.startCaching()
    }

    override fun loaded(): Boolean {
        return rewardedVideoManager.isLoaded()
    }

    private fun getAdShowEventParameters(): JSONObject? {
        val ad = rewardedVideoManager.getShownRewardedAd()
        return impressionHandler.getAdShowEventParameters(ad)
    }

    private fun createFirebaseAdImpressionEvent(): JSONObject? {
        return impressionHandler.createFirebaseCustomAdImpressionEvent(null, rewardedVideoManager.getShownRewardedAd())
    }

    /**
     * The value is rounded to a whole number and sent as a string. For example, 4.2 becomes "4".
     */
    private fun setUserPropertyECPM(adECPM: Float){
        Log.d(TAG, "setUserPropertyECPM::adECPM=${adECPM}")
        analytics?.setUserProperties(hashMapOf("adECPM" to "${adECPM.roundToInt()}"))
    }

    private fun onFirstAdRevenue(adECPM: Float){
        if (isFirstAdECPMSent){
            return
        }
        // The incoming value is scaled by 1000 before it is stored and reported. For example,
        // 0.0042 is stored as 4.2 and reported as "4".
        val adECPMByThousands = adECPM * 1000
        localStorage.setFloat(USERPREFS_FIRST_AD_ECPM, adECPMByThousands)
        isFirstAdECPMSent = true

        setUserPropertyECPM(adECPMByThousands)
    }

    override fun onLoaded(ad: TTPAd,
                          adECPM: Double?,
                          adUnitId: String?,
                          isWaterfall: Boolean) {

        // The ad unit id is only included for waterfall loads; otherwise null is sent.
        adProvider.sendAdLoadedInfo(adType,ad.getAdapterResponseInfo(),if (isWaterfall) adUnitId else null)
        adProvider.sendAdReadyEvent(true,ad.getAdNetwork(),adType, ad,adECPM,null,adUnitId)
    }

    override fun onAdIsReady(adNetworkName: String) {
        adEventsListener?.onAdLoaded(adNetworkName)
    }

    override fun onAdRevenueReceived(adECPM: Double) {
        Log.d(TAG, "onAdRevenueReceived:${adECPM}")
        adEventsListener?.onAdRevenueReceived(adECPM)

        // With MAX mediation, this callback supplies the first-ad eCPM. With AdMob,
        // onAdRevenuePaid supplies it instead.
        if (mediationType == TTPMediationType.MAX) {
            onFirstAdRevenue(adECPM.toFloat())
        }
    }

    override fun onFailedToLoad(ad: TTPAd,
                                errorMessage: String,
                                adUnitId: String?,
                                isLastAdUnit: Boolean,
                                isWaterfall: Boolean) {
        Log.d(TAG, "onAdFailedToLoad:${errorMessage}")
        adProvider.sendAdLoadedInfo(adType,ad.getAdapterResponseInfo(),if (isWaterfall) adUnitId else null)
        // A failed ready event is sent only after the last ad unit fails, so earlier failures
        // within a waterfall only produce load info.
        if (isLastAdUnit) {
            adProvider.sendAdReadyEvent(false,ad.getAdNetwork(),adType, ad,null,errorMessage,null)
        }
    }

    override fun onAdIsNotReady(error: String, adNetworkName: String) {
        adEventsListener?.onAdFailedToLoad(adNetworkName, error)
    }

    override fun onShown(ad: TTPAd) {
        Log.d(TAG, "onAdShowedFullScreenContent")
        Log.d("TTPRewardedVideoAd", "onAdShown:location=${impressionHandler.location}")
        // These two parameter objects are built only to be written to the log.
        Log.d("TTPRewardedVideoAd", "local log - adShow , params - ${getAdShowEventParameters()}")
        Log.d("TTPRewardedVideoAd", "local log - custom_ad_impression , params - ${createFirebaseAdImpressionEvent()}")
        adEventsListener?.onAdShown(ad.getAdNetwork(), impressionHandler.location)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d(TAG, "onAdDismissedFullScreenContent")
        adEventsListener?.onAdClosed(ad.getAdNetwork(), impressionHandler.location)
    }

    override fun onClick(ad: TTPAd) {
        Log.d(TAG, "onAdClicked")
        adEventsListener?.onAdClicked(ad.getAdNetwork())
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        // Delegates to the three-argument overload with no ad unit id.
        onILRDDataReceived(ad, ilrdData,null)
    }

    override fun onILRDDataReceived(ad: TTPAd,
                                    ilrdData: TTPILRDData,
                                    adUnitId: String?) {
        Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=${ilrdData.getRevenue()}")
        impressionHandler.handleImpression(ad, ilrdData,adUnitId)
    }

    override fun onShowFailed(ad: TTPAd,
                              errorMessage: String?,
                              adUnitId: String?) {
        Log.d(TAG, "onAdFailedToShowFullScreenContent: ${errorMessage}")
        // The failure is reported to the impression handler before the events listener hears about
        // it, and the stored location from show is attached.
        impressionHandler.sendAdShowFailedEvent(adType, errorMessage,adUnitId)
        adEventsListener?.onAdFailedToShow(ad.getAdNetwork(), errorMessage, impressionHandler.location)
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        adEventsListener?.onILRD(impressionHandler.createILRDParametersForUnity(ilrdData, ad.getAdNetwork()))

        if (mediationType == TTPMediationType.ADMOB) {
            // With AdMob, the revenue reported by the impression-level data becomes the first-ad
            // eCPM after the same scaling by 1000.
            onFirstAdRevenue(ilrdData.getRevenue().toFloat())
        }
    }

    override fun sendAdRequest(adUnitId: String?, adRequestId: String) {
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId)
    }

    override fun disableAd() {
        adEventsListener?.disableAd()
    }

    override fun setListener(listener: TTPRewardedVideoEventsListener) {
        adEventsListener = listener
    }

    override fun setRewardListener(listener: TTPEarnedRewardListener?) {
        earnedRewardListener = listener
    }

    companion object {
        private const val TAG = "AdmobRewardedAdsProvider"
        /**
         * The local storage key under which the scaled first-ad eCPM is kept; a stored -1 is read
         * as "not saved".
         */
        private const val USERPREFS_FIRST_AD_ECPM = "ttpFirstAdECPM"
    }
}
