/*
 * Tests TTPServiceManager's start through TestHost. The first test checks that every service is
 * registered as soon as start returns and, after one looper run, that ads are loaded, one Remote
 * Config error is recorded and configuration sections can be read. The second checks the session
 * numbering and that a resume in the same run is reported as SAME_SESSION.
 */
package com.privotec.ttplugins.ttpcore

import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl
import com.privotec.ttplugins.ttpcore.common.*
import com.privotec.ttplugins.ttpcore.interfaces.*
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TTPServiceManagerTest {
    @Before
    fun setUp() = TestHost.reset()

    @Test
    fun startRegistersEveryServiceAndSetsThemGoing() {
        val host = TestHost("""{"rewardedAds":{"rewardedAdsAdMobKey":"rv1"},"interstitials":{"interstitialsAdMobKey":"i1"}}""")
        val services = host.start()
        listOf(TTPAppInfo::class.java, TTPConfiguration::class.java, TTPLocalStorage::class.java, TTPFileUtils::class.java,
            TTPConnectivityManager::class.java, TTPSessionMgr::class.java, TTPAppLifeCycleMgr::class.java, Analytics::class.java,
            RemoteConfig::class.java, TTPAdsManager::class.java, AdsFloorManager::class.java, Interstitials::class.java,
            TTPRewardedAdsServiceImpl::class.java, TTPRewardedInterstitialsProvider::class.java
        ).forEach { assertNotNull(it.simpleName, services.getService(it)) }
        // Only errors recorded during the looper run below are counted.
        val errorsBefore = TTPErrorCenter.sharedInstance().recordedErrorCodes.size
        TestHost.idle()
        assertTrue(services.getService(TTPRewardedAdsServiceImpl::class.java).adIsLoaded())
        assertTrue(services.getService(Interstitials::class.java).isReadyAsRVBackfill())
        // The fetch ran and found no server.
        assertEquals(TTPErrorCode.Remote_Config_Error, TTPErrorCenter.sharedInstance().recordedErrorCodes.drop(errorsBefore).single())
        assertEquals("rv1", services.getService(TTPConfiguration::class.java).getConfiguration("rewardedAds").getString("rewardedAdsAdMobKey"))
        // A missing section gives an empty object, not null.
        assertEquals("{}", services.getService(TTPConfiguration::class.java).getConfiguration("absent").toString())
    }

    @Test
    fun eachStartIsANewSessionAndAResumeInTheSameRunIsNot() {
        val host = TestHost()
        val services = host.start()
        val states = mutableListOf<TTPSessionMgr.SessionState>()
        // The listener is added after start has already resumed the activity, so only the later
        // pause and resume are seen.
        services.getService(TTPAppLifeCycleMgr::class.java).register(object : AppLifeCycleOptionalListener {
            override fun onResume(sessionState: TTPSessionMgr.SessionState) { states += sessionState }
        })
        host.controller.pause().resume()
        assertEquals(listOf(TTPSessionMgr.SessionState.SAME_SESSION), states)
        assertEquals(1L, services.getService(TTPSessionMgr::class.java).getSessionNumber())
        // A second host in the same test shares the application, so the session count continues
        // from 1 to 2.
        assertEquals(2L, TestHost().start().getService(TTPSessionMgr::class.java).getSessionNumber())
    }
}
