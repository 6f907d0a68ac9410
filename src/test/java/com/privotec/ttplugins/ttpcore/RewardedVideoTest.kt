package com.privotec.ttplugins.ttpcore

import android.net.ConnectivityManager
import com.applovin.mediation.MaxStandIn
import com.privotec.ttplugins.adproviders.TTPAdProviderImpl
import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl
import com.privotec.ttplugins.ttpcore.enums.TTPRvMode
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode.TTP_INTER_NORMAL
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoEventsListener
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class RewardedVideoTest {
    private val events = mutableListOf<String>()
    /**
     * Records only loads, failures, shows and closes; the other callbacks are left empty.
     */
    private val gameListener = object : TTPRewardedVideoEventsListener {
        override fun onAdLoaded(adNetwork: String?) { events += "loaded" }
        override fun onAdFailedToLoad(adNetwork: String?, error: String) { events += "failed $error" }
        override fun onAdRevenueReceived(adECPM: Double) {}
        override fun onAdShown(adNetwork: String?, location: String?) { events += "shown $adNetwork $location" }
        override fun onAdClosed(adNetwork: String?, location: String?) { events += "closed $adNetwork $location" }
        override fun onAdClicked(adNetwork: String?) {}
        override fun onAdFailedToShow(adNetwork: String?, error: String?, location: String?) {}
        override fun onILRD(parameters: String) {}
        override fun disableAd() {}
    }

    @Before
    fun setUp() = TestHost.reset()

    private fun startRewardedVideos(host: TestHost) = host.start().getService(TTPRewardedAdsServiceImpl::class.java)
        .also { it.setListener(gameListener) }

    @Test
    fun cachesEachLocationThenShowsAtALocationAndRewards() {
        // k0 is the default unit, and rvLocations maps shop to k1 and level to k2.
        val host = TestHost("""{"rewardedAds":{"rewardedAdsAdMobKey":"k0"},"additionalConfig":{"rvLocations":[{"shop":"k1","level":"k2"}]}}""")
        val rewardedVideos = startRewardedVideos(host)
        val rewards = mutableListOf<String>()
        rewardedVideos.setRewardListener { amount, label, network -> rewards += "$amount $label $network" }
        TestHost.idle()
        // One request per unit at start, default first.
        assertEquals(listOf("k0", "k1", "k2"), host.events("adRequest").map { it.getString("adUnitId") })
        assertEquals(listOf("loaded", "loaded", "loaded"), events)
        assertEquals(3, host.events("adReady").size)

        assertTrue(rewardedVideos.show("shop", TTP_INTER_NORMAL))
        TestHost.idle()
        // drop(3) skips the three load callbacks from the start.
        assertEquals(listOf("shown max-applovin shop", "closed max-applovin shop"), events.drop(3).take(2))
        assertEquals(listOf("1 coins max-applovin"), rewards)
        val impression = host.events("custom_ad_impression").single()
        assertEquals("k1 shop", impression.getString("adUnitId") + " " + impression.getString("location"))
        // The unit just shown, k1, is requested again.
        assertEquals("k1", host.events("adRequest").last().getString("adUnitId"))

        rewardedVideos.show("nowhere", TTP_INTER_NORMAL)
        TestHost.idle()
        // An unknown location falls back to the default unit k0.
        assertEquals("k0", host.events("custom_ad_impression").last().getString("adUnitId"))
    }

    @Test
    fun failedLoadsBackOffUntilTheConnectionComesBackOrALoadSucceeds() {
        MaxStandIn.unfilledAdUnitIds += "k0"
        val host = TestHost("""{"rewardedAds":{"rewardedAdsAdMobKey":"k0"}}""")
        val rewardedVideos = startRewardedVideos(host)
        fun requests() = host.events("adRequest").size
        // Passes only if no request comes 0.01 s before the delay and exactly one comes at it.
        fun assertNextRetryAfter(seconds: Double) {
            val before = requests()
            TestHost.idle(seconds - 0.01)
            assertEquals(before, requests())
            TestHost.idle(0.01)
            assertEquals(before + 1, requests())
        }
        TestHost.idle()
        assertEquals("failed No fill for k0", events.single())
        assertEquals(1, host.events("adNotReady").size)
        // The delays double from 2 s and stop growing at 64 s.
        listOf(2.0, 4.0, 8.0, 16.0, 32.0, 64.0, 64.0).forEach { assertNextRetryAfter(it) }

        val connectivity = shadowOf(host.activity.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(1)
        // The network callbacks were registered by the plug-in; losing and then regaining the
        // network triggers a request at once, with no idling.
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        val waiting = requests()
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        assertEquals(waiting + 1, requests())
        TestHost.idle()
        // After the reconnect, the backoff starts again at 2 s.
        assertNextRetryAfter(2.0)
        MaxStandIn.unfilledAdUnitIds.clear()
        // The unit now fills, so the request made at 4 s loads.
        assertNextRetryAfter(4.0)
        assertTrue(rewardedVideos.adIsLoaded())

        MaxStandIn.unfilledAdUnitIds += "k0"
        rewardedVideos.show("shop", TTP_INTER_NORMAL)
        TestHost.idle()
        // After a successful load, a failed reload after the show starts the backoff again at 2 s.
        assertNextRetryAfter(2.0)
    }

    @Test
    fun firstRevenueIsStoredOnceFromTheLoadAndSentAgainAtTheNextStart() {
        val config = """{"rewardedAds":{"rewardedAdsAdMobKey":"k0"}}"""
        MaxStandIn.revenueByAdUnitId["k0"] = 0.0042
        val host = TestHost(config)
        val rewardedVideos = startRewardedVideos(host)
        TestHost.idle()
        // 0.0042 per impression is 4.2 per thousand; the test expects it stored as "4".
        assertEquals("4", host.analytics.userProperties["adECPM"])
        MaxStandIn.revenueByAdUnitId["k0"] = 0.009
        rewardedVideos.show("shop", TTP_INTER_NORMAL)
        TestHost.idle()
        // A later revenue of 0.009 does not replace the first value.
        assertEquals("4", host.analytics.userProperties["adECPM"])

        host.analytics.userProperties.clear()
        MaxStandIn.unfilledAdUnitIds += "k0"
        TestHost(config).start()
        // The new host shares the app's FirebaseAnalytics instance; with k0 unfilled there is no
        // load revenue, so the "4" must be the stored value sent again at start.
        assertEquals("4", host.analytics.userProperties["adECPM"])
    }

    @Test
    fun underAdMobTheFirstRevenueComesFromThePaidImpression() {
        val host = TestHost()
        val services = host.start()
        val maxManager = services.getService(TTPAdsManager::class.java)
        // Delegates every call to the MAX manager except the platform, which reports "admob".
        services.register(TTPAdsManager::class.java, object : TTPAdsManager by maxManager {
            override fun getAdPlatform() = "admob"
        })
        MaxStandIn.revenueByAdUnitId["k0"] = 0.0042
        // The provider is built after the override, so it sees the admob platform.
        val provider = TTPAdProviderImpl(services).rewardedAdsProvider
        provider.setConfiguration(TTPRvMode.Rewarded("k0"))
        provider.startCaching()
        TestHost.idle()
        assertNull(host.analytics.userProperties["adECPM"])
        provider.show("shop")
        TestHost.idle()
        assertEquals("4", host.analytics.userProperties["adECPM"])
    }
}
