/*
 * Keeps one MAX interstitial ready for backfilling rewarded slots. It listens to remote config
 * from construction, and start() and every config update run keepLoaded. keepLoaded drops the ad
 * while the parser says Disabled, and otherwise loads a new one whenever the loaded ad unit
 * differs from the parser's key. The loaded ad's revenue is handed to the rewarded service's
 * backfill and cleared whenever the ad is dropped or shown. After an ad is hidden or fails to
 * display, the next one loads for the current key.
 */
package com.privotec.ttplugins.tt_plugins_interstitials

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.privotec.adsmanager.TTPAdmobBaseAd
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.enums.TTPInterMode
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import org.json.JSONObject

/**
 * The interstitials service: keeps one MAX interstitial loaded with the config parser's current key
 * while interstitials are not disabled, and shows it in a rewarded slot.
 */
class TTPInterstitialsImpl(private val serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap),
    Interstitials, RemoteConfig.Listener, MaxAdListener, MaxAdRevenueListener {

    private val configParser = TTPInterstitialsConfigParser(serviceMap)
    private val impressionHandler = TTPImpressionHandler(serviceMap, TTPAdType.INTERSTITIALS)
    private var interstitialAd: MaxInterstitialAd? = null
    /**
     * Recorded at each show and sent as rvMode on that show's revenue event.
     */
    private var showMode: TTPInterstitialRvMode? = null

    init {
        // Without a RemoteConfig service, no updates arrive and only start() triggers a load.
        serviceMap.getService(RemoteConfig::class.java)?.addListener(this)
    }

    fun start() = keepLoaded()

    override fun onRemoteConfigReady(parameters: JSONObject?) {
        configParser.onRemoteConfigUpdate(parameters)
        Log.d(TAG, "onRemoteConfigReady: ${configParser.configurationTypeString()}")
        keepLoaded()
    }

    /** Drops the interstitial while disabled, else loads one when there is none for the current key. */
    private fun keepLoaded() {
        // For example, with inter-main loaded, an update that keeps the key inter-main does
        // nothing and one that names a new key reloads. With no ad at all, the null unit id never
        // matches the key, so a load starts.
        if (configParser.configuration is TTPInterMode.Disabled) {
            dropInterstitial()
        } else if (interstitialAd?.adUnitId != configParser.key) {
            loadAd(configParser.key)
        }
    }

    private fun dropInterstitial() {
        // Detaching the listeners keeps callbacks of the dropped ad from reaching this object; its
        // revenue is also cleared from the backfill.
        interstitialAd?.setListener(null)
        interstitialAd?.setRevenueListener(null)
        interstitialAd = null
        setLoadedInterRevenue(null)
    }

    override fun loadAd(key: String) {
        // Every load drops the previous ad first, so only one interstitial is held at a time.
        dropInterstitial()
        Log.d(TAG, "loadAd: key=$key")
        interstitialAd = MaxInterstitialAd(key, mAppInfo.activity).apply {
            setListener(this@TTPInterstitialsImpl)
            setRevenueListener(this@TTPInterstitialsImpl)
            loadAd()
        }
    }

    override fun isLoaded() = interstitialAd?.isReady == true

    override fun isReadyAsRVBackfill() = isLoaded()

    override fun showAsRVBackfill(location: String?, mode: TTPInterstitialRvMode): Boolean {
        // Returns false, with nothing changed, when no ready ad is held.
        val ad = interstitialAd?.takeIf { it.isReady } ?: return false
        impressionHandler.location = location
        impressionHandler.interMode = configParser.configuration
        showMode = mode
        // Cleared before showing, so the backfill no longer counts the ad being spent.
        setLoadedInterRevenue(null)
        ad.showAd()
        return true
    }

    private fun setLoadedInterRevenue(revenue: Double?) {
        // Does nothing if the rewarded service isn't registered or has no backfill.
        serviceMap.getService(TTPRewardedAdsServiceImpl::class.java)?.backfill?.setLoadedInterRevenue(revenue)
    }

    override fun onAdLoaded(ad: MaxAd) {
        mAdNetwork = extractAdNetwork(ad)
        maxWaterfall = ad.waterfall
        sendAdLoadedBreadcrumb(ad, "INTERSTITIAL")
        setLoadedInterRevenue(ad.revenue)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // A failed load is only logged here.
        Log.d(TAG, "onAdLoadFailed: $adUnitId ${error.message}")
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        val extraParameters = JSONObject().putOpt("rvMode", showMode?.name)
        impressionHandler.handleImpression(this, createILRDData(ad), ad.adUnitId, extraParameters)
        mintegralROASDataPostback(ad)
    }

    /** A shown interstitial is spent: the next one loads. */
    override fun onAdHidden(ad: MaxAd) {
        // Cleared first so that keepLoaded sees no ad and loads a fresh one, even for the same
        // key.
        interstitialAd = null
        keepLoaded()
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        impressionHandler.sendAdShowFailedEvent(TTPAdType.INTERSTITIALS, error.message, ad.adUnitId)
        interstitialAd = null
        keepLoaded()
    }

    override fun onAdDisplayed(ad: MaxAd) {}
    override fun onAdClicked(ad: MaxAd) {}

    override fun maxAdFormat(): String = MaxAdFormat.INTERSTITIAL.label
    override fun maxAdUnitId(): String? = interstitialAd?.adUnitId
    /**
     * The plug-in network name set at load, such as "max-applovin".
     */
    override fun maxNetworkName(): String? = mAdNetwork
    override fun getTag() = TAG

    companion object {
        private const val TAG = "TTPInterstitialsImpl"
    }
}
