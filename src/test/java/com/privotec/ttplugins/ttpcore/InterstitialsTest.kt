/*
 * Robolectric tests of interstitials and of rewarded videos that fall back to them. Each test
 * starts the full service set from a config string, changes remote values through
 * FirebaseRemoteConfig.server, and reads custom_ad_impression events to see which ad type was
 * shown, at which location and in which mode. The parser test traces how each remote update picks
 * an interstitial mode against the local config.
 */
package com.privotec.ttplugins.ttpcore

import android.content.pm.ApplicationInfo
import com.applovin.mediation.MaxStandIn
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.privotec.ttplugins.analyticsagents.firebase.TTPFirebaseAgent
import com.privotec.ttplugins.tt_plugins_interstitials.TTPInterstitialsConfigParser
import com.privotec.ttplugins.tt_plugins_interstitials.TTPInterstitialsImpl
import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl
import com.privotec.ttplugins.ttpcore.enums.TTPInterMode
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialsTest {
    @Before
    fun setUp() = TestHost.reset()

    @Test
    fun interstitialFollowsTheConfigKeyAndEachRemoteUpdate() {
        val host = TestHost("""{"interstitials":{"interstitialsAdMobKey":"i1"}}""")
        // Sets the debuggable flag, which TTPUtils.isDebugMode reads, before the services start.
        host.activity.applicationInfo.flags = host.activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val services = host.start()
        val interstitials = services.getService(Interstitials::class.java) as TTPInterstitialsImpl
        val fetcher = (services.getService(RemoteConfig::class.java) as TTPFirebaseAgent).fetcher!!
        TestHost.idle()
        assertTrue(interstitials.isReadyAsRVBackfill())
        assertEquals("i1", interstitials.maxAdUnitId())

        // The key value disable turns interstitials off, and a later real key turns them back on
        // under that key.
        FirebaseRemoteConfig.server = mapOf("interstitialsAdMobKey" to "disable")
        fetcher.forceReload()
        TestHost.idle()
        assertFalse(interstitials.isReadyAsRVBackfill())

        FirebaseRemoteConfig.server = mapOf("interstitialsAdMobKey" to "i2")
        fetcher.forceReload()
        TestHost.idle()
        assertTrue(interstitials.isReadyAsRVBackfill())
        assertEquals("i2", interstitials.maxAdUnitId())
    }

    @Test
    fun parserTakesTheModeFromRemoteUpdatesElseFromTheLocalConfig() {
        val services = TestHost("""{"interstitials":{"interstitialsAdMobKey":"i1","interMode":"waterfall","interstitialWaterfall":["w1","","w2"]}}""").start()
        val parser = TTPInterstitialsConfigParser(services)
        // Empty entries are dropped from the local waterfall, so w1, empty, w2 becomes w1 and w2.
        val local = TTPInterMode.Waterfall(listOf("w1", "w2"))
        assertEquals(local, parser.configuration)
        // The key disable or disableAds gives Disabled. A remote waterfall replaces the local one
        // unless it is empty. A preload count of 9 becomes 5 and 0 becomes 1, both keeping the
        // local key i1. An unknown mode with a key gives SingleCaching with that key, and a key
        // alone keeps the local mode.
        mapOf(
            """{"interstitialsAdMobKey":"disable"}""" to TTPInterMode.Disabled,
            """{"disableAds":true}""" to TTPInterMode.Disabled,
            """{"interMode":"waterfall","interstitialWaterfall":["r1"]}""" to TTPInterMode.Waterfall(listOf("r1")),
            """{"interMode":"waterfall","interstitialWaterfall":[]}""" to local,
            """{"interMode":"preloadCaching","admobInterPreloadNumOfAds":9}""" to TTPInterMode.PreloadCaching(5, "i1"),
            """{"interMode":"preloadCaching","admobInterPreloadNumOfAds":0}""" to TTPInterMode.PreloadCaching(1, "i1"),
            """{"interstitialsAdMobKey":"r","interMode":"other"}""" to TTPInterMode.SingleCaching("r"),
            """{"interstitialsAdMobKey":"r"}""" to local
        ).forEach { (update, mode) ->
            parser.onRemoteConfigUpdate(JSONObject(update))
            assertEquals(update, mode, parser.configuration)
        }
        // The last update's key r stays until a null update, which brings back the local key i1.
        assertEquals("r", parser.key)
        parser.onRemoteConfigUpdate(null)
        assertEquals("i1", parser.key)
        // A host with no config gives Disabled.
        assertEquals(TTPInterMode.Disabled, TTPInterstitialsConfigParser(TestHost().start()).configuration)
    }

    private fun startBoth(host: TestHost): TTPRewardedAdsServiceImpl {
        // i1 at 0.02 against k0 at 0.01 makes the interstitial start out worth more than the
        // video.
        MaxStandIn.revenueByAdUnitId.putAll(mapOf("k0" to 0.01, "i1" to 0.02))
        val rewardedVideos = host.start().getService(TTPRewardedAdsServiceImpl::class.java)
        TestHost.idle()
        return rewardedVideos
    }

    private fun TestHost.lastShown(): String {
        TestHost.idle()
        // Reads the adType, location and rvMode of the last impression, so each check sees only
        // the latest show.
        val impression = events("custom_ad_impression").last()
        return "${impression.getString("adType")} ${impression.getString("location")} ${impression.getString("rvMode")}"
    }

    @Test
    fun backfillShowsTheRewardedVideoOrAnInterstitialThatIsReadyOrWorthMore() {
        val host = TestHost("""{"rewardedAds":{"rewardedAdsAdMobKey":"k0"},"interstitials":{"interstitialsAdMobKey":"i1"}}""")
        val rewardedVideos = startBoth(host)
        // At 0.02 against 0.01 the max-value mode shows the interstitial, while normal mode shows
        // the video and records rvMode as null.
        assertTrue(rewardedVideos.show("slot", TTP_INTER_RV_BACKFILL_MAX_VALUE))
        assertEquals("INTERSTITIALS slot TTP_INTER_RV_BACKFILL_MAX_VALUE", host.lastShown())
        assertTrue(rewardedVideos.show("slot", TTP_INTER_NORMAL))
        assertEquals("REWARDED_ADS slot null", host.lastShown())
    }

    @Test
    fun backfillModesFallBackOnlyWhereTheyMay() {
        val host = TestHost("""{"rewardedAds":{"rewardedAdsAdMobKey":"k0"},"interstitials":{"interstitialsAdMobKey":"i1"}}""")
        val rewardedVideos = startBoth(host)
        assertTrue(rewardedVideos.show("a", TTP_INTER_RV_BACKFILL_AND_MAX_VALUE))
        // Set after the show at a, 0.005 makes the interstitial worth less for the shows that
        // follow. The impression at a records the combined mode as
        // TTP_INTER_RV_BACKFILL_MAX_VALUE, the rule that picked it.
        MaxStandIn.revenueByAdUnitId["i1"] = 0.005
        assertEquals("INTERSTITIALS a TTP_INTER_RV_BACKFILL_MAX_VALUE", host.lastShown())
        assertTrue(rewardedVideos.show("b", TTP_INTER_RV_BACKFILL_MAX_VALUE))
        // The show at b already used the video, since the interstitial was worth less; marking k0
        // unfilled afterwards leaves the video not ready for what follows.
        MaxStandIn.unfilledAdUnitIds += "k0"
        assertEquals("REWARDED_ADS b null", host.lastShown())

        // The video is not ready and the interstitial is worth less.
        assertEquals(listOf(false, true, false, true),
            listOf(TTP_INTER_NORMAL, TTP_INTER_RV_BACKFILL, TTP_INTER_RV_BACKFILL_MAX_VALUE, TTP_INTER_RV_BACKFILL_AND_MAX_VALUE)
                .map { rewardedVideos.isReady(it) })
        // Normal mode needs the video and max-value mode needs an interstitial worth more, so both
        // return false; plain backfill shows the ready interstitial.
        assertFalse(rewardedVideos.show("c", TTP_INTER_NORMAL))
        assertFalse(rewardedVideos.show("c", TTP_INTER_RV_BACKFILL_MAX_VALUE))
        assertTrue(rewardedVideos.show("d", TTP_INTER_RV_BACKFILL))
        assertEquals("INTERSTITIALS d TTP_INTER_RV_BACKFILL", host.lastShown())
        assertTrue(rewardedVideos.show("e", TTP_INTER_RV_BACKFILL_AND_MAX_VALUE))
        // The combined mode falls back to backfill and records TTP_INTER_RV_BACKFILL; i1 is then
        // marked unfilled as well.
        MaxStandIn.unfilledAdUnitIds += "i1"
        assertEquals("INTERSTITIALS e TTP_INTER_RV_BACKFILL", host.lastShown())

        // With both k0 and i1 unfilled, nothing is ready, so even plain backfill fails.
        assertFalse(rewardedVideos.isReady(TTP_INTER_RV_BACKFILL_AND_MAX_VALUE))
        assertFalse(rewardedVideos.show("f", TTP_INTER_RV_BACKFILL))
    }
}
