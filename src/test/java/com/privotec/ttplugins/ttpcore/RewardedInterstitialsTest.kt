package com.privotec.ttplugins.ttpcore

import com.applovin.mediation.MaxStandIn
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RewardedInterstitialsTest {
    private val events = mutableListOf<String>()

    @Before
    fun setUp() = TestHost.reset()

    /**
     * Clicks and show failures are not recorded, so `events` holds only loads, failures, shows,
     * ILRD, rewards and closes.
     */
    private fun startProvider(host: TestHost) = host.start().getService(TTPRewardedInterstitialsProvider::class.java).apply {
        setListener(object : TTPRewardedInterstitialsListener {
            override fun onAdLoaded(adNetwork: String?) { events += "loaded $adNetwork" }
            override fun onAdFailedToLoad(adNetwork: String?, error: String) { events += "failed $error" }
            override fun onAdShown(adNetwork: String?) { events += "shown" }
            override fun onAdClosed(adNetwork: String?) { events += "closed" }
            override fun onAdClicked(adNetwork: String?) {}
            // The ILRD parameters are a JSON string; only its location is recorded.
            override fun onILRD(parameters: String) { events += "ilrd " + JSONObject(parameters).getString("location") }
            override fun onAdFailedToShow(error: String?) {}
            override fun onUserEarnedReward(amount: Int, label: String?, adNetwork: String?) { events += "reward $amount $label $adNetwork" }
        })
    }

    @Test
    fun loadsThenShowsAtALocationAndRewards() {
        val host = TestHost()
        val provider = startProvider(host)
        provider.loadAd("ri1")
        TestHost.idle()
        assertTrue(provider.loaded())
        assertEquals("REWARDED_INTERSTITIAL ri1", host.events("adRequest").single().getString("adType") + " " +
            host.events("adReady").single().getString("adUnitId"))
        assertEquals(1, host.events("adLoadedInfo").size)

        provider.show("menu")
        TestHost.idle()
        assertEquals(listOf("loaded max-applovin", "shown", "ilrd menu", "reward 1 coins max-applovin", "closed"), events)
        assertEquals("menu", host.events("custom_ad_impression").single().getString("location"))
    }

    @Test
    fun anUnfilledUnitReportsTheFailureAndNothingShows() {
        MaxStandIn.unfilledAdUnitIds += "ri1"
        val host = TestHost()
        val provider = startProvider(host)
        // Showing before any load produces no callback.
        provider.show("menu")
        assertFalse(provider.loaded())
        // Before a load completes, the test expects the network name "max-unknown".
        assertEquals("max-unknown", provider.getAdNetwork())
        provider.loadAd("ri1")
        TestHost.idle()
        provider.show("menu")
        TestHost.idle()
        assertFalse(provider.loaded())
        // The failed load gives exactly one callback, and the later show adds none.
        assertEquals(listOf("failed No fill for ri1"), events)
        assertEquals("No fill for ri1", host.events("adNotReady").single().getString("error"))
    }
}
