/*
 * Drives the plug-in once, end to end, under Robolectric. It reads the game config files from the
 * directory named by the example.assets system property, seeds remote config, MAX revenue and the
 * Unity floor callback, starts a TestHost, and attaches printing listeners so every callback the
 * game would get shows in the output. It then shows a rewarded video, makes a backfill show, shows
 * a rewarded interstitial, exercises the floor manager and makes an Amazon bid request. Each step
 * is followed by TestHost.idle(), and the run ends by printing the analytics events and user
 * properties the host recorded.
 */
package com.privotec.ttplugins.example

import com.amazon.device.ads.DTBAdCallback
import com.applovin.mediation.MaxStandIn
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.privotec.adsmanager.adtypeimpls.amazonAds.TTPAmazonFullScreenAdLoader
import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl
import com.privotec.ttplugins.ttpcore.TestHost
import com.privotec.ttplugins.ttpcore.adsFloorManager.TTPAdsFloorManagerImpl
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import com.privotec.ttplugins.ttpcore.interfaces.AdsFloorManager
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoEventsListener
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.lang.reflect.Proxy

/**
 * The host's part: the game's activity (Robolectric's) with the game's config as its assets starts
 * the plug-in, hands in the game's listeners, and plays one short turn of each job.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    /** A game listener that prints every call it gets. */
    private inline fun <reified T> printing(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        println("  game <- ${T::class.java.simpleName}.${method.name}(${args?.joinToString() ?: ""})")
    } as T

    @Test
    fun playOneTurnOfEachJob() {
        val assets = File(System.getProperty("example.assets"), "ttpGameConfig")
        // Seeded before host.start(): a remote config server value for MaxFloorInter_level1, and a
        // 0.03 revenue entry for ad unit inter-main in MaxStandIn.revenueByAdUnitId.
        FirebaseRemoteConfig.server = mapOf("MaxFloorInter_level1" to "0.4")
        MaxStandIn.revenueByAdUnitId["inter-main"] = 0.03
        // The Unity next-floor method prints each message it is asked with and answers 0.25 every
        // time.
        TTPAdsFloorManagerImpl.setNextFloorUnityMethod(object : TTPAdsFloorManagerImpl.GetNextFloorUnityMethod {
            override fun getNextFloor(message: String): Double = 0.25.also { println("  Unity getNextFloor <- $message") }
        })
        // The host takes the text of config.json and of the key-value defaults, not the files
        // themselves.
        val host = TestHost(File(assets, "config.json").readText(), File(assets, "keyvalue/defaults.json").readText())
        val services = host.start()
        val rewardedVideos = services.getService(TTPRewardedAdsServiceImpl::class.java)
        // Each printing proxy prints the interface name, method and arguments of every call it
        // receives, so these listeners only observe.
        rewardedVideos.setListener(printing<TTPRewardedVideoEventsListener>())
        rewardedVideos.setRewardListener(printing<TTPEarnedRewardListener>())
        services.getService(RemoteConfig::class.java).addListener(printing<RemoteConfig.Listener>())

        println("start: caching rewarded videos, loading the interstitial, fetching the remote config")
        TestHost.idle()
        println("rewarded video at \"shop\"")
        rewardedVideos.show("shop", TTPInterstitialRvMode.TTP_INTER_NORMAL)
        TestHost.idle()
        // Prints whatever show returns for the backfill show at "level".
        println("backfill show at \"level\" (the interstitial is worth more): ${rewardedVideos.show("level", TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE)}")
        TestHost.idle()

        println("rewarded interstitial at \"menu\"")
        val rewardedInterstitials = services.getService(TTPRewardedInterstitialsProvider::class.java)
        rewardedInterstitials.setListener(printing<TTPRewardedInterstitialsListener>())
        rewardedInterstitials.loadAd("ri-main")
        TestHost.idle()
        rewardedInterstitials.show("menu")
        TestHost.idle()

        // Cast to the implementation for the group, tracking and floor calls below.
        val floors = services.getService(AdsFloorManager::class.java) as TTPAdsFloorManagerImpl
        println("floor groups: interstitial bid floors ${floors.userInBidEcpmFloorsGroup(TTPAdType.INTERSTITIALS)}, " +
            "rewarded waterfall ${floors.userInWaterfallGroup(TTPAdType.REWARDED_ADS)}, keys ${floors.getKeys()}")
        // Records an interstitial request and then a successful response, both for the value 1,
        // with 0.3 and then 0.35.
        floors.trackAdRequest(TTPAdType.INTERSTITIALS, 1, 0.3)
        floors.recordAdResponse(1, true, 0.35)
        Thread.sleep(500)
        // runBlocking lets the test thread wait for the suspending floor lookup and print its
        // result.
        println("next interstitial floor: ${runBlocking { floors.getNextFloorWithCoroutine(TTPAdType.INTERSTITIALS) }}")

        println("Amazon bid request")
        // The loader gets the host's activity, the "global" configuration section and consent data
        // for a CCPA jurisdiction with consent given; the bid callback is a printing proxy.
        TTPAmazonFullScreenAdLoader(host.activity, "aps-slot", services.getService(TTPConfiguration::class.java).getConfiguration("global"),
            TTPConsentData(isCcpaJurisdiction = true, consentGiven = true)).loadAd(printing<DTBAdCallback>())
        TestHost.idle()
        // Only the names of the logged events are printed, taken from the first element of each
        // recorded pair.
        println("analytics events: ${host.analytics.loggedEvents.map { it.first }}")
        println("user properties: ${host.analytics.userProperties}")
    }
}
