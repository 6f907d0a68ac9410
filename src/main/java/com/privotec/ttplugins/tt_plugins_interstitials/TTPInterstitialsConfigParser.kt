/*
 * Works out how interstitial ads should run, using a local "interstitials" configuration block and
 * remote-config parameters. The constructor reads the local block once. A non-empty AdMob key
 * there starts single caching, and the same block may then upgrade it to waterfall or preload
 * caching. onRemoteConfigUpdate later recomputes key, mode and waterfall: remote parameters
 * override the local block, and the local block fills in where they are silent. waterfall is
 * non-empty only while the mode is Waterfall.
 */
package com.privotec.ttplugins.tt_plugins_interstitials

import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.enums.TTPInterMode
import org.json.JSONObject

class TTPInterstitialsConfigParser(private val serviceMap: TTPServiceManager.ServiceMap) {

    companion object {
        private const val TAG = "TTPInterstitialsConfigParser"
        private const val INTER_CONFIG = "interstitials"
        private const val ADDITIONAL_CONFIG = "additionalConfig"
        private const val INTER_MODE = "interMode"
        private const val INTER_MODE_WATERFALL = "waterfall"
        private const val INTER_MODE_PRELOAD_CACHING = "preloadCaching"
        private const val INTER_WATERFALL = "interstitialWaterfall"
        private const val INTER_PRELOAD_NUM_OF_ADS = "admobInterPreloadNumOfAds"
    }

    /**
     * Read once at construction and never refreshed, so every local fallback in later updates uses
     * this snapshot.
     */
    private val config: JSONObject = serviceMap.getService(TTPConfiguration::class.java).getConfiguration(INTER_CONFIG)
    var key: String = ""
        private set
    var waterfall: List<String> = emptyList()
        private set
    private var interMode: TTPInterMode = TTPInterMode.Disabled

    val configuration: TTPInterMode
        get() = interMode

    // Interstitials stay disabled until a key is configured
    init {
        config.optString("interstitialsAdMobKey", "").let {
            if (it.isNotEmpty()) {
                key = it
                interMode = TTPInterMode.SingleCaching(key)
                waterfall = emptyList()
            }
        }

        // Only a configured key lets the local block choose a richer mode; without one the mode
        // remains Disabled.
        if (interMode is TTPInterMode.SingleCaching) {
            handleInterModeFromInterConfig()
        }

    }

    /**
     * Recomputes key, mode and waterfall from scratch on each call, so nothing from an earlier
     * update is kept. A null parameters object behaves like an update carrying nothing and yields
     * the local configuration's result.
     */
    fun onRemoteConfigUpdate(parameters: JSONObject?) {
        parameters?.let { params ->
            if (params.has("interstitialsAdMobKey")) 
                // A key present in the remote parameters overrides the local one, including the
                // value "disable" checked below.
                key = params.optString("interstitialsAdMobKey", key)
            else 
                key = config.optString("interstitialsAdMobKey", "")
        } ?: run {
            key = config.optString("interstitialsAdMobKey", "")
        }

        val isKeyDisabled = key == "disable" || key.isEmpty()
        // disableAds switches everything off whatever the key is; with no parameters it counts as
        // false.
        val areAdsDisabled = parameters?.optBoolean("disableAds", false) ?: false

        if (isKeyDisabled || areAdsDisabled) {
            interMode = TTPInterMode.Disabled
            waterfall = emptyList()
            return
        }

        parameters?.let { params ->
            if (params.has(INTER_MODE)) {
                when (params.optString(INTER_MODE)) {
                    INTER_MODE_WATERFALL -> {

                        // Order of preference: the remote waterfall, then the local one (used only
                        // if the local block is itself in waterfall mode), then single caching
                        // with the current key. getWaterfall returns null rather than an empty
                        // list, so a null result falls through each elvis.
                        getWaterfall(params).takeUnless { it?.isEmpty() == true }?.also {
                            Log.d("TTPInterstitialImpl", "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall")
                            Log.d("TTPInterstitialImpl", "onRemoteConfigUpdate: waterfallArray = ${it.joinToString(",")}")
                            interMode = TTPInterMode.Waterfall(it)
                            waterfall = it
                        } ?: getWaterfallFromInterConfig().takeUnless { it?.isEmpty() == true }?.also {
                            Log.d("TTPInterstitialImpl", "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall")
                            Log.d("TTPInterstitialImpl", "onRemoteConfigUpdate: waterfallArray = ${it.joinToString(",")}")
                            interMode = TTPInterMode.Waterfall(it)
                            waterfall = it
                        } ?: run {
                            interMode = TTPInterMode.SingleCaching(key)
                            waterfall = emptyList()
                        }
                    }

                    INTER_MODE_PRELOAD_CACHING -> {
                        // The count comes from the remote parameters, defaults to 3 and is
                        // clamped, so a remote value of 9 becomes 5.
                        val preloadNumOfAds = normalizePreloadingNumOfAds(
                            params.optInt(INTER_PRELOAD_NUM_OF_ADS, 3)
                        )
                        interMode = TTPInterMode.PreloadCaching(preloadNumOfAds, key)
                        waterfall = emptyList()
                    }

                    else -> {
                        // An unrecognised remote mode string does not defer to the local block; it
                        // forces single caching.
                        interMode = TTPInterMode.SingleCaching(key)
                        waterfall = emptyList()
                    }
                }
            } else {
                // With no remote mode, the local block decides, but it uses the key just resolved,
                // which may be remote.
                handleInterModeFromInterConfig()
            }
        } ?: run {
            handleInterModeFromInterConfig()
        }
    }

    fun configurationTypeString(): String {
        return when (val mode = interMode) {
            is TTPInterMode.Disabled -> "disabled"
            is TTPInterMode.SingleCaching -> "singleCaching with key: ${mode.key}"
            is TTPInterMode.Waterfall -> "waterfall with: ${mode.waterfallArray}"
            is TTPInterMode.PreloadCaching -> "preloadCaching with key: ${mode.key} and numOfAds: ${mode.numOfAds}"
        }
    }

    /**
     * Chooses the mode from the local block only, with whatever key is current. A waterfall mode
     * with no usable entries, or any other mode string, ends as single caching. The local val
     * shadows the field until the final assignment.
     */
    private fun handleInterModeFromInterConfig() {
        val interModeString = config.optString(INTER_MODE)
        val interMode: TTPInterMode = when (interModeString) {
            INTER_MODE_WATERFALL -> {
                getWaterfall(config)?.let {
                    this.waterfall = it
                    TTPInterMode.Waterfall(it)
                }
            }
            INTER_MODE_PRELOAD_CACHING -> {
                getPreloadNumOfAdsFromInterConfig()?.let {
                    this.waterfall = emptyList()
                    TTPInterMode.PreloadCaching(it, key)
                }
            }
            else -> {
                this.waterfall = emptyList()
                null
            }
        } ?: run {
            this.waterfall = emptyList()
            TTPInterMode.SingleCaching(key)
        }

        this.interMode = interMode
    }

    private fun getWaterfallFromInterConfig(): List<String>? {
        return if (config.optString(INTER_MODE) == INTER_MODE_WATERFALL) {
            getWaterfall(config)
        } else {
            null
        }
    }

    /**
     * Drops null and empty entries, so ["a", "", "b"] yields [a, b]. Returns null when the key is
     * missing, the value is not an array, or no entries remain, and never returns an empty list.
     */
    private fun getWaterfall(dict: JSONObject): List<String>? {
        if (!dict.has(INTER_WATERFALL)) {
            Log.d(TAG, "getWaterfall: waterfallArray is not present")
            return null
        }
        val array = dict.optJSONArray(INTER_WATERFALL) ?: return null
        val waterfallArray = (0 until array.length()).mapNotNull { i ->
            array.optString(i, null)?.takeIf { item -> item.isNotEmpty() }
        }
        Log.d(TAG, "getWaterfall: waterfallArray = ${waterfallArray.joinToString(",")}")
        return waterfallArray.takeIf { it.isNotEmpty() }
    }

    private fun getPreloadNumOfAdsFromInterConfig(): Int? {
        return if (config.optString(INTER_MODE) == INTER_MODE_PRELOAD_CACHING) {
            val numOfAds = config.optInt(INTER_PRELOAD_NUM_OF_ADS, 3)
            normalizePreloadingNumOfAds(numOfAds)
        } else {
            null
        }
    }

    /**
     * Clamps to 1..5: zero or negatives give 1, 7 gives 5, 3 stays 3.
     */
    private fun normalizePreloadingNumOfAds(numOfAds: Int): Int {
        return when {
            numOfAds <= 0 -> 1
            numOfAds > 5 -> 5
            else -> numOfAds
        }
    }

}
