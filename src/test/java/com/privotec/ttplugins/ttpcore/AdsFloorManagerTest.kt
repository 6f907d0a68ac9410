/*
 * Robolectric tests of the ads floor manager, each reached through a full TTPServiceManager start.
 * setUp calls TestHost.reset and installs a next-floor callback that keeps the message it receives
 * and always answers 1.5, so the tests can read what the manager sends. The tests cover forced
 * groups and keys from the config, the floor when no callback is set, groups kept across starts
 * and demoted by disable flags, and how tracked requests divide between the current and the
 * previous session.
 */
package com.privotec.ttplugins.ttpcore

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.privotec.ttplugins.ttpcore.adsFloorManager.TTPAdsFloorManagerImpl
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.interfaces.AdsFloorManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType.INTERSTITIALS
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType.REWARDED_ADS
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsFloorManagerTest {
    private var message = JSONObject()

    @Before
    fun setUp() {
        TestHost.reset()
        // The setter is static, so this callback stays in place for every start inside the test.
        TTPAdsFloorManagerImpl.setNextFloorUnityMethod(object : TTPAdsFloorManagerImpl.GetNextFloorUnityMethod {
            override fun getNextFloor(message: String): Double {
                this@AdsFloorManagerTest.message = JSONObject(message)
                return 1.5
            }
        })
    }

    /**
     * The config forces a group for interstitials and one for rewarded ads and names a bid-floor
     * key for each type; an unknown or empty group forces nothing.
     */
    private fun forced(inter: String, rv: String) = """{"additionalConfig":{"forcedFloorGroupInter":"$inter",
        "forcedFloorGroupRV":"$rv","interstitialMaxBidFloorsKey":"fk1","rewardedAdsMaxBidFloorsKey":"fk2"}}"""

    private fun TTPServiceManager.ServiceMap.floors() = getService(AdsFloorManager::class.java) as TTPAdsFloorManagerImpl

    /**
     * Labels interstitials and then rewarded ads: group_c when userInBidEcpmFloorsGroup holds,
     * otherwise group_b when userInWaterfallGroup holds, otherwise default.
     */
    private fun TTPAdsFloorManagerImpl.groups() = listOf(INTERSTITIALS, REWARDED_ADS)
        .map { if (userInBidEcpmFloorsGroup(it)) "group_c" else if (userInWaterfallGroup(it)) "group_b" else "default" }

    /** The Unity callback's message once the asynchronous writes show `done`. */
    private fun TTPAdsFloorManagerImpl.nextFloorMessage(done: (JSONObject) -> Boolean): JSONObject {
        // Polls up to 100 times at 50 ms, about five seconds, because the request records are
        // written asynchronously; every pass also checks that the floor is the callback's 1.5.
        repeat(100) {
            assertEquals(1.5, runBlocking { getNextFloorWithCoroutine(INTERSTITIALS) }, 0.0)
            if (done(message)) return message
            Thread.sleep(50)
        }
        // fail throws, so the return after it is never reached.
        fail("not written: $message")
        return message
    }

    @Test
    fun forcedGroupsKeysAndRequestsGiveTheNextFloorFromTheUnityCallback() {
        val host = TestHost(forced("group_c", "group_b"))
        val floors = host.start().floors()
        assertEquals(listOf("group_c", "group_b"), floors.groups())
        // Only the interstitial type is in group_c here, so only its key fk1 is returned.
        assertEquals(listOf("fk1"), floors.getKeys())
        assertEquals("group_c group_b", host.events("lotteryChoice").single().let { it.getString("interTest") + " " + it.getString("rvTest") })

        floors.trackAdRequest(INTERSTITIALS, 7, 0.8)
        // Id 8 was never tracked, so its response is dropped, while id 7 pairs with the request at
        // 0.8 and yields the row INTERSTITIALS, 0.8, true, 0.9, session 1.
        floors.recordAdResponse(8, true, 1.0)
        floors.recordAdResponse(7, true, 0.9)
        val sent = floors.nextFloorMessage { it.getJSONArray("currentSession").length() > 0 }
        val row = sent.getJSONArray("currentSession").getJSONObject(0)
        assertEquals("INTERSTITIALS 0.8 true 0.9 1", listOf("adType", "requestedFloor", "success", "adRevenue", "sessionNumber").joinToString(" ") { row.get(it).toString() })
        // On fresh storage there is no previous session, this run is session 1, and the remote
        // config sent is empty.
        assertEquals("[] INTERSTITIALS 1 {}", listOf("previousSession", "adType", "sessionNumber", "remoteConfig").joinToString(" ") { sent.get(it).toString() })
        // The response for the untracked id 8 wrote nothing.
        Thread.sleep(200)
        // The sleep gives any stray write time to appear before the row count is checked again.
        assertEquals(1, floors.nextFloorMessage { true }.getJSONArray("currentSession").length())
    }

    @Test
    fun withoutAUnityCallbackTheFloorIsTheDefault() {
        TestHost.reset() // drops the callback that setUp set
        // With no callback set, the floor is 0.0.
        assertEquals(0.0, runBlocking { TestHost().start().floors().getNextFloorWithCoroutine(INTERSTITIALS) }, 0.0)
    }

    @Test
    fun storedGroupsWinOverConfigAndDisableFlagsDemoteGroupCFromTheNextStart() {
        // Remote values: the interstitial floor disable flag, one rewarded floor entry, and an
        // unrelated key.
        FirebaseRemoteConfig.server = mapOf("ttpDisableInterFloor" to "true", "MaxFloorRV_a" to "2", "other" to "x")
        val host = TestHost(forced("group_c", "group_c"))
        val floors = host.start().floors()
        TestHost.idle()
        // Only MaxFloorRV_a is kept, and its string value 2 becomes the number 2; the flag and the
        // unrelated key are left out.
        assertEquals("""{"MaxFloorRV_a":2}""", floors.remoteConfig.toString())
        // The disable flag leaves this run's groups alone, so both stay the forced group_c.
        assertEquals(listOf("group_c", "group_c"), floors.groups())

        val next = TestHost(forced("group_b", "group_b")).start().floors()
        // The next start ignores the new forced groups because the stored groups win. The
        // interstitial, flagged off, drops from group_c to default, which leaves only the rewarded
        // key fk2.
        assertEquals(listOf("default", "group_c"), next.groups())
        assertEquals(listOf("fk2"), next.getKeys())
        // Still one lotteryChoice event, since the later start drew nothing.
        assertEquals(1, host.events("lotteryChoice").size)

        // ttpDisableFloors in local storage puts both types in default at the next start.
        TTPLocalStorage(host.activity).setBoolean("ttpDisableFloors", true)
        assertEquals(listOf("default", "default"), TestHost().start().floors().groups())
    }

    @Test
    fun withoutAValidForcedGroupEachTypeIsDrawnAndKept() {
        // group_x is no valid group and an empty string forces nothing, so both types are drawn.
        // The drawn groups are then stored and beat a forced group_c on the next start.
        val host = TestHost(forced("group_x", ""))
        val drawn = host.start().floors().groups()
        assertEquals(drawn.joinToString(" "), host.events("lotteryChoice").single().let { it.getString("interTest") + " " + it.getString("rvTest") })
        assertEquals(drawn, TestHost(forced("group_c", "group_c")).start().floors().groups())
    }

    @Test
    fun requestsSplitBySessionUntilTheNewSessionResumesAndCleansTheOlderOnes() {
        // Session 1 tracks one failed interstitial request and one successful rewarded request,
        // yet the interstitial message holds a single current-session row.
        val floors = TestHost().start().floors()
        floors.trackAdRequest(INTERSTITIALS, 1, 0.5)
        floors.recordAdResponse(1, false, 0.0)
        floors.trackAdRequest(REWARDED_ADS, 2, 0.7)
        floors.recordAdResponse(2, true, 0.2)
        floors.nextFloorMessage { it.getJSONArray("currentSession").length() == 1 }

        val nextHost = TestHost()
        // A second service manager begins session 2 without any resume, so the earlier row arrives
        // as previousSession while the current session is empty.
        val next = TTPServiceManager(nextHost.activity).serviceMap.floors()
        val sent = next.nextFloorMessage { it.getJSONArray("previousSession").length() == 1 }
        assertEquals("[] 2", sent.get("currentSession").toString() + " " + sent.get("sessionNumber"))
        // Starting and resuming the activity gives the run's first resume, a new session, after
        // which previousSession is sent empty.
        nextHost.controller.start().resume()
        next.nextFloorMessage { it.getJSONArray("previousSession").length() == 0 }
    }
}
