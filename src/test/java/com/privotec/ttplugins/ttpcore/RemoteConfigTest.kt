package com.privotec.ttplugins.ttpcore

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.privotec.ttplugins.analyticsagents.firebase.FirebaseRemoteConfigFetcher
import com.privotec.ttplugins.analyticsagents.firebase.FirebaseRemoteConfigFetcherListener
import com.privotec.ttplugins.analyticsagents.firebase.TTPFirebaseAgent
import com.privotec.ttplugins.ttpcore.adsFloorManager.TTPAdsFloorManagerImpl
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPErrorCenter
import com.privotec.ttplugins.ttpcore.common.TTPErrorCode
import com.privotec.ttplugins.ttpcore.interfaces.AdsFloorManager
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    /**
     * One entry per onRemoteConfigReady call, in order; JUnit makes a new test instance per test,
     * so the list starts empty each time.
     */
    private val received = mutableListOf<JSONObject>()

    @Before
    fun setUp() = TestHost.reset()

    private fun start(host: TestHost) = host.start().also {
        it.getService(RemoteConfig::class.java).addListener(object : RemoteConfig.Listener {
            // The `!!` makes a null delivery fail the test instead of being skipped.
            override fun onRemoteConfigReady(parameters: JSONObject?) { received += parameters!! }
        })
        TestHost.idle()
    }

    @Test
    fun defaultsAndServerValuesReachEveryListenerTyped() {
        FirebaseRemoteConfig.server = mapOf("b" to "4.2", "c" to """{"x":1}""", "d" to "[1,2]", "MaxFloorInter_1" to "0.5")
        val services = start(TestHost(defaults = """{"a":"1","flag":"true"}"""))
        val config = received.single()
        // Expected types: "1" becomes 1L, "true" becomes true, "4.2" becomes 4.2, the object
        // string is parsed so x is the Int 1, and "[1,2]" stays a String.
        assertEquals(listOf(1L, true, 4.2, 1, "[1,2]"),
            listOf(config.get("a"), config.get("flag"), config.get("b"), config.getJSONObject("c").get("x"), config.get("d")))
        val floorManager = services.getService(AdsFloorManager::class.java) as TTPAdsFloorManagerImpl
        // Only the MaxFloorInter_1 key reaches the floor manager, and it arrives as the number
        // 0.5, not the string.
        assertEquals("""{"MaxFloorInter_1":0.5}""", floorManager.remoteConfig.toString())
    }

    @Test
    fun valuesAreTypedAsObjectBooleanLongDoubleElseString() {
        val defaults = """{"o":"{\"x\":1}","t":"TRUE","f":"false","l":"-42","d":"4.2","e":"1e3","arr":"[1,2]","s":"abc","empty":""}"""
        start(TestHost(defaults = defaults))
        val config = received.single()
        assertEquals(1, config.getJSONObject("o").get("x"))
        // The checks run in order object, boolean, long, double, then string: "TRUE" matches
        // without regard to case, "1e3" is not a Long but is the Double 1000.0, and "" stays "".
        assertEquals(listOf(true, false, -42L, 4.2, 1000.0, "[1,2]", "abc", ""),
            listOf("t", "f", "l", "d", "e", "arr", "s", "empty").map { config.get(it) })
    }

    @Test
    fun aFailedFetchStillHandsOverTheCurrentValuesAndRecordsTheError() {
        // No server is set after reset, so the fetch fails; the defaults are still delivered, and
        // the error is recorded.
        val services = start(TestHost(defaults = """{"a":"1"}"""))
        assertEquals("""{"a":1}""", received.single().toString())
        assertEquals(TTPErrorCode.Remote_Config_Error, TTPErrorCenter.sharedInstance().recordedErrorCodes.last())

        val finished = mutableListOf<String>()
        FirebaseRemoteConfigFetcher(services, services.getService(TTPAppInfo::class.java), object : FirebaseRemoteConfigFetcherListener {
            override fun onConfigUpdate(config: JSONObject) { finished += "update $config" }
            override fun configPreFetch(config: JSONObject) { finished += "prefetch $config" }
            override fun onConfigFetchFinished(seconds: Double, success: Boolean, exception: Exception?) {
                finished += "finished ${seconds >= 0} $success ${exception != null}"
            }
        })
        TestHost.idle()
        // A fetcher made directly reports the current values before the fetch, then as an update,
        // then finishes unsuccessfully with an exception.
        assertEquals(listOf("prefetch {\"a\":1}", "update {\"a\":1}", "finished true false true"), finished)
    }

    @Test
    fun malformedDefaultsGiveNoDefaultsAndTheFetchStillRuns() {
        FirebaseRemoteConfig.server = mapOf("b" to "1")
        // The defaults text is cut off mid-object; only the server's b arrives, so the broken
        // defaults yield no values but the fetch still runs.
        start(TestHost(defaults = """{"a":"""))
        assertEquals("""{"b":1}""", received.single().toString())
    }

    @Test
    fun outsideDebugModeAFetchWithinTenMinutesIsAnsweredFromTheCache() {
        FirebaseRemoteConfig.server = mapOf("v" to "1")
        val services = start(TestHost())
        val fetcher = (services.getService(RemoteConfig::class.java) as TTPFirebaseAgent).fetcher!!
        FirebaseRemoteConfig.server = mapOf("v" to "2")
        // v=1 came at start; the server now holds 2, but this reload is answered from the cache.
        fetcher.forceReload()
        // At 599 s the reload still gets 1; after 2 more seconds (601 s) the fetch reaches the
        // server and gets 2, which gives the 1, 1, 1, 2 sequence.
        TestHost.idle(599.0)
        fetcher.forceReload()
        TestHost.idle(2.0)
        fetcher.forceReload()
        TestHost.idle()
        assertEquals(listOf(1L, 1L, 1L, 2L), received.map { it.get("v") })
    }
}
