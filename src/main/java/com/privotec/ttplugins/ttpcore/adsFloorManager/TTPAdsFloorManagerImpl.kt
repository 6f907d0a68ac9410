/*
 * Assigns each user, separately for interstitials and rewarded ads, to one of three floor groups,
 * stores that choice in local storage, and asks an externally registered callback for floor
 * prices. At construction it loads the saved groups. It demotes a stored group_c to default when a
 * disable flag was saved; if either group is missing it runs a lottery, logs it and saves it. It
 * then collects configuration keys for group_c ad types. Floor requests combine session ad data
 * from the data collector with remote-config floor parameters into JSON for the callback.
 * Remote-config updates replace those parameters and store disable flags that are only read at a
 * later construction.
 */
package com.privotec.ttplugins.ttpcore.adsFloorManager

import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.interfaces.AdsFloorManager
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.random.Random

/**
 * Implements the floor interface for the ad layer and listens for remote config so floor
 * parameters can be refreshed after construction.
 */
class TTPAdsFloorManagerImpl(serviceMap: TTPServiceManager.ServiceMap) : AdsFloorManager, RemoteConfig.Listener {

    private val analytics: Analytics?
    internal val sessionManager: TTPSessionMgr
    private val localStorage : TTPLocalStorage
    // remote config ads floors
    internal var remoteConfig: JSONObject
    /**
     * Filled only during init, from storage or the lottery; an ad type with no entry matches
     * neither group_b nor group_c queries.
     */
    private val userGroups: MutableMap<TTPAdType, String>
    /**
     * Holds keys only for ad types in group_c, added once in init; interstitial key first, then
     * rewarded.
     */
    private val keys: MutableList<String>
    /**
     * Records ad requests and responses and later supplies per-session data to the floor callback.
     */
    private val adsDataCollector: TTPAdsDataCollector

    companion object {
        private const val TAG = "TTPAdsFloorManagerImpl"
        private const val GROUP_DEFAULT = "default"
        private const val GROUP_B = "group_b"
        private const val GROUP_C = "group_c"
        private const val DEFAULT_FLOOR = 0.0
        private const val KEY_INTER_GROUP = "ttpFloorLotteryInterGroup"
        private const val KEY_RV_GROUP = "ttpFloorLotteryRvGroup"
        private const val KEY_DISABLE_INTER_FLOOR = "ttpDisableInterFloor"
        private const val KEY_DISABLE_RV_FLOOR = "ttpDisableRvFloor"
        private const val KEY_DISABLE_FLOORS = "ttpDisableFloors"
        const val MAX_BID_FLOORS_INTER_KEY = "interstitialMaxBidFloorsKey"
        const val MAX_BID_FLOORS_RV_KEY = "rewardedAdsMaxBidFloorsKey"

        /**
         * The callback is held in the companion, so one registration serves every instance; until
         * it is set, floor requests return DEFAULT_FLOOR without touching session data.
         */
        @JvmStatic
        @Synchronized
        fun setNextFloorUnityMethod(unityMethod: GetNextFloorUnityMethod) {
            Log.d(TAG, "setNextFloorUnityMethod:: ")
            getNextFloorUnityMethod = unityMethod
        }

        private var getNextFloorUnityMethod: GetNextFloorUnityMethod? = null
    }

    /**
     * Order matters: localStorage, userGroups and keys must be assigned before
     * initializeUserGroupsAndReadKeys runs, because it reads and fills them.
     */
    init {
        // Cache services that are available at init time
        analytics = serviceMap.getService(Analytics::class.java)
        sessionManager = serviceMap.getService(TTPSessionMgr::class.java)
        localStorage = serviceMap.getService(TTPLocalStorage::class.java)
        remoteConfig = JSONObject()

        userGroups = mutableMapOf()
        keys = mutableListOf()

        // Initialize the data collector
        adsDataCollector = TTPAdsDataCollector(sessionManager, serviceMap.getService(TTPAppInfo::class.java).activity!!)
        setupAppLifecycleListener(serviceMap)
        initializeUserGroupsAndReadKeys(serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig"))

        // If the RemoteConfig service is absent or disabled, remoteConfig stays an empty object
        // and the disable flags are never written from here.
        serviceMap.getService(RemoteConfig::class.java)?.also { config ->
            if (config.isEnabled) {
                config.addListener(this)
            }
        }
    }

    private fun setupAppLifecycleListener(serviceMap: TTPServiceManager.ServiceMap) {
        serviceMap.getService(TTPAppLifeCycleMgr::class.java).register(object : AppLifeCycleOptionalListener {
            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                // Old session data is pruned only when a resume starts a new session, not on every
                // resume.
                if (TTPSessionMgr.isNewSession(sessionState)) {
                    onNewSession()
                }
            }
        })
    }

    /**
     * Forced groups come from additional configuration but apply only when the lottery runs, never
     * over groups already stored.
     */
    private fun initializeUserGroupsAndReadKeys(additionalConfig: JSONObject) {
        Log.d(TAG, "initializeUserGroups:: ")
        // Read forced values from configuration
        val forcedInter = additionalConfig.optString("forcedFloorGroupInter")
        val forcedRv = additionalConfig.optString("forcedFloorGroupRV")
        
        // Read from SharedPreferences
        var savedInter = localStorage.getString(KEY_INTER_GROUP)
        var savedRv = localStorage.getString(KEY_RV_GROUP)

        // The global flag takes precedence: when set, the per-type flags are not consulted. Any
        // flag only demotes group_c; group_b is kept. Example: stored inter group_c, rv group_b,
        // global flag true gives inter default, rv group_b.
        if (localStorage.getBoolean(KEY_DISABLE_FLOORS, false)) {
            if (savedInter == GROUP_C) {
                Log.d(TAG, "initializeUserGroups:: Disabling floor for INTERSTITIALS (was in group_c)")
                savedInter = GROUP_DEFAULT
            }
            if (savedRv == GROUP_C) {
                Log.d(TAG, "initializeUserGroups:: Disabling floor for REWARDED_ADS (was in group_c)")
                savedRv = GROUP_DEFAULT
            }
        } else {
            // Apply disable inter logic
            if (localStorage.getBoolean(KEY_DISABLE_INTER_FLOOR, false) && savedInter == GROUP_C) {
                Log.d(TAG, "loadOrRunLottery:: Floors for interstitials disabled via local storage")
                savedInter = GROUP_DEFAULT  // Force non-group-C
            }

            // Apply disable RV logic
            if (localStorage.getBoolean(KEY_DISABLE_RV_FLOOR, false) && savedRv == GROUP_C) {
                Log.d(TAG, "loadOrRunLottery:: Floors for rewarded ads disabled via local storage")
                savedRv = GROUP_DEFAULT
            }
        }
        
        // Both groups must be stored; if either is missing, the lottery reassigns both. Demoted
        // groups are not written back, so the demotion is reapplied at each construction while the
        // flag stays stored.
        if (savedInter != null && savedRv != null) {
            Log.d(TAG, "loadOrRunLottery::Loading lottery groups from SharedPreferences: INTER=$savedInter, RV=$savedRv")
            userGroups[TTPAdType.INTERSTITIALS] = savedInter
            userGroups[TTPAdType.REWARDED_ADS] = savedRv
        } else {
            // No saved groups, run the lottery
            Log.d(TAG, "loadOrRunLottery::No lottery groups in SharedPreferences. Running a new lottery.")
            runLotteryAndSendEvent(forcedInter, forcedRv)
            saveGroupsToPrefs()
        }

        Log.d(TAG, "initializeUserGroups::userGroups: ${userGroups}")

        // Keys are read after the groups are final, so a type demoted out of group_c contributes
        // no key.
        readKeysFromConfiguration(additionalConfig)
    }
    
    private fun readKeysFromConfiguration(additionalConfig: JSONObject) {
        Log.d(TAG, "readKeysFromConfiguration:: ")
        
        if (userInBidEcpmFloorsGroup(TTPAdType.INTERSTITIALS)) {
            val interKey = additionalConfig.optString(MAX_BID_FLOORS_INTER_KEY)
            // optString yields an empty string for a missing key, and empty values are skipped.
            if (interKey.isNotEmpty()) {
                Log.d(TAG, "readKeysFromConfiguration::interstitial floor key: $interKey")
                keys.add(interKey)
            }
        }
        if (userInBidEcpmFloorsGroup(TTPAdType.REWARDED_ADS)) {
            val rvKey = additionalConfig.optString(MAX_BID_FLOORS_RV_KEY)
            if (rvKey.isNotEmpty()) {
                Log.d(TAG, "readKeysFromConfiguration::RV floor key: $rvKey")
                keys.add(rvKey)
            }
        }
    }
    
    /**
     * A forced value is used only if it exactly matches one of the three group names. Otherwise
     * the type gets a uniform random pick, each group with a one-in-three chance. Example: an
     * absent forcedFloorGroupInter reads as empty, so interstitials are drawn at random.
     */
    private fun runLotteryAndSendEvent(forcedGroupInter: String, forcedGroupRV: String) {
        Log.d(TAG, "runLotteryAndSendEvent::forcedGroupInter=$forcedGroupInter, forcedGroupRV=$forcedGroupRV")
        
        val validGroups = arrayOf(GROUP_DEFAULT, GROUP_B, GROUP_C)
        
        // Handle interstitials
        if (validGroups.contains(forcedGroupInter)) {
            userGroups[TTPAdType.INTERSTITIALS] = forcedGroupInter
            Log.d(TAG, "runLotteryAndSendEvent:: INTERSTITIALS forced to group: $forcedGroupInter")
        } else {
            userGroups[TTPAdType.INTERSTITIALS] = validGroups[Random.nextInt(validGroups.size)]
            Log.d(TAG, "runLotteryAndSendEvent:: INTERSTITIALS randomly assigned to group: ${userGroups[TTPAdType.INTERSTITIALS]}")
        }
        
        // Handle rewarded ads
        if (validGroups.contains(forcedGroupRV)) {
            userGroups[TTPAdType.REWARDED_ADS] = forcedGroupRV
            Log.d(TAG, "runLotteryAndSendEvent:: REWARDED_ADS forced to group: $forcedGroupRV")
        } else {
            userGroups[TTPAdType.REWARDED_ADS] = validGroups[Random.nextInt(validGroups.size)]
            Log.d(TAG, "runLotteryAndSendEvent:: REWARDED_ADS randomly assigned to group: ${userGroups[TTPAdType.REWARDED_ADS]}")
        }

        sendLotteryEvent()
    }
    
    private fun sendLotteryEvent() {
        Log.d(TAG, "sendLotteryEvent:: ")
        // The event reports the final group of each type under interTest and rvTest.
        val properties = JSONObject().apply {
            put("interTest", userGroups[TTPAdType.INTERSTITIALS])
            put("rvTest", userGroups[TTPAdType.REWARDED_ADS])
        }

        analytics?.logEvent(
            4L,
            "lotteryChoice",
            properties,
            false,
            true
        )
    }
    
    /**
     * Called right after the lottery, so both entries are present when written.
     */
    private fun saveGroupsToPrefs() {
        localStorage.setString(KEY_INTER_GROUP, userGroups[TTPAdType.INTERSTITIALS])
        localStorage.setString(KEY_RV_GROUP, userGroups[TTPAdType.REWARDED_ADS])
    }
    
    /**
     * group_c means the user gets bid eCPM floors; default matches neither this nor the waterfall
     * check.
     */
    override fun userInBidEcpmFloorsGroup(adType: TTPAdType): Boolean {
        return userGroups[adType] == GROUP_C
    }

    override fun userInWaterfallGroup(adType: TTPAdType): Boolean {
        return userGroups[adType] == GROUP_B
    }
    
    /**
     * Returns the internal mutable list itself, not a copy.
     */
    override fun getKeys(): List<String> {
        return keys
    }

    override fun trackAdRequest(adType: TTPAdType, adRequestId: Int, requestedFloor: Double) {
        adsDataCollector.trackAdRequest(adType, adRequestId, requestedFloor)
    }

    override fun recordAdResponse(adRequestId: Int, success: Boolean, adRevenue: Double) {
        adsDataCollector.recordAdResponse(adRequestId, success, adRevenue)
    }

    override suspend fun getNextFloorWithCoroutine(adType: TTPAdType): Double {
        Log.d(TAG, "getNextFloor::adType=$adType")

        // The callback is read once into a local so that a later re-registration cannot change it
        // partway through this request.
        val getNextFloorUnityMethodLocal = synchronized(TTPAdsFloorManagerImpl::class.java) {
            getNextFloorUnityMethod
        }
        
        // Early return if Unity method is not set
        if (getNextFloorUnityMethodLocal == null) {
            Log.w(TAG, "getNextFloor::Unity method not set, returning default floor")
            return DEFAULT_FLOOR
        }
        
        // Suspends until the collector invokes its callback; if the callback never fires the
        // caller stays suspended, and a second invocation would make resume throw
        // IllegalStateException.
        return suspendCoroutine { continuation ->
            adsDataCollector.getSessionData(adType) { previousSession, currentSession ->
                Log.d(TAG, "getNextFloor::onDataReady::adType=$adType previousSession=$previousSession")
                Log.d(TAG, "getNextFloor::onDataReady::adType=$adType currentSession=$currentSession")

                val json = JSONObject().apply {
                    put("previousSession", previousSession)
                    put("currentSession", currentSession)
                    put("adType", adType.name)
                    put("sessionNumber", sessionManager.getSessionNumber())
                    // The floor parameters are embedded as a JSON string, not a nested object, so
                    // the receiver must parse them again.
                    put("remoteConfig", remoteConfig.toString())
                }
                
                // The callback's value is returned unchanged, with no range check or fallback.
                val floor = getNextFloorUnityMethodLocal.getNextFloor(json.toString())
                Log.d(TAG, "getNextFloor::onDataReady::adType=$adType floor=$floor")
                continuation.resume(floor)
            }
        }
    }

    /**
     * Runs on each new session detected by the lifecycle listener registered in init.
     */
    fun onNewSession() {
        // Clean up old sessions when a new session starts
        adsDataCollector.cleanupOldSessions()
        Log.d(TAG, "onNewSession:: reset isFirstRequestInSession")
    }

    // RemoteConfig.Listener implementation
    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d(TAG, "onRemoteConfigReady: $parameters")
        // A null update leaves the previous floor parameters and stored flags unchanged.
        parameters?.let {
            // Extract all floor-related remote config parameters
            val floorPrefixes = listOf("MaxFloorInter_", "MaxFloorRV_")
            
            // Create return object from remote config
            remoteConfig = it.filterKeys { k -> 
                floorPrefixes.any { prefix -> k.startsWith(prefix) }
            }

            Log.d(TAG, "onRemoteConfigReady: Extracted floor config: $remoteConfig")

            val flagsToCheck = mapOf(
                KEY_DISABLE_INTER_FLOOR to "Disabling interstitial floors",
                KEY_DISABLE_RV_FLOOR to "Disabling RV floors",
                KEY_DISABLE_FLOORS to "Disabling all floors"
            )

            // Flags are only ever set to true here, never cleared; they take effect when groups
            // are next loaded during construction.
            for ((key, message) in flagsToCheck) {
                if (it.optBoolean(key, false)) {
                    Log.d(TAG, "onRemoteConfigReady: $message from next session as per remote config")
                    localStorage.setBoolean(key, true)
                }
            }
        }
    }

    // Copies the entries whose keys match the predicate into a new object
    private fun JSONObject.filterKeys(predicate: (String) -> Boolean): JSONObject {
        val result = JSONObject()
        val iterator = this.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            if (predicate(key)) {
                // put stores the value as returned by get, so nested JSON values are shared with
                // the source object rather than deep-copied.
                result.put(key, this.get(key))
            }
        }
        return result
    }

    /**
     * Receives the JSON request built in getNextFloorWithCoroutine as a string and returns the
     * floor to use.
     */
    interface GetNextFloorUnityMethod {
        fun getNextFloor(message: String): Double
    }
}
