/*
 * Keeps one rewarded ad per named location, built from the "rvLocations" array of the
 * "additionalConfig" configuration at construction and from a "default" location fed by setKey.
 * Pending key/location pairs wait in a queue, and startCaching drains it one pair at a time, with
 * each ad's caching callback pulling the next pair. A pair queued after the queue has drained is
 * cached only by a later startCaching call. Lookups by location fall back to the default ad, and
 * show remembers the chosen ad until its completion callback clears it.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoManager

import java.util.HashMap
import java.util.LinkedList

import org.json.JSONArray

internal class TTPRewardedVideoManagerImpl(private val serviceMap: TTPServiceManager.ServiceMap,
                                           private val rewardedAdsListener: TTPRewardedAdsListener
) : TTPRewardedVideoManager {

    companion object {
        private const val TAG = "TTPRewardedVideoManagerImpl"
    }

    /**
     * Location name to its ad; caching a location again replaces the entry.
     */
    private val locationsHashMap: HashMap<String, TTPRewardedAdImpl> = HashMap()
    private var defaultKey: String = ""
    /**
     * Pairs not yet cached; setKey always puts the default pair at the head.
     */
    private val locationQueue: LinkedList<KeyLocationPair> = LinkedList()
    /**
     * Set by show and cleared by the ad's completion callback.
     */
    private var showingRewardedVideo: TTPRewardedAdImpl? = null

    init {
        initializeLocations()
    }

    override fun getKey(): String = defaultKey

    /**
     * Reports the location of the ad being shown, or "default" when none is.
     */
    override fun getLocation(): String = showingRewardedVideo?.getLocation() ?: "default"

    override fun getShownRewardedAd(): TTPAd? {
        return showingRewardedVideo
    }

    override fun isLoaded(location: String?): Boolean {
        // A null location means "default"; a location with no ad and no default ad counts as not
        // loaded.
        return getRewardedVideoAdForLocation(location ?: "default")?.isLoaded() == true
    }

    override fun setKey(key: String) {
        Log.d(TAG, "setKey: key=$key")
        defaultKey = key
        addOrUpdateDefaultLocation()
    }

    override fun show(location: String, listener: TTPEarnedRewardListener): String {
        showingRewardedVideo = getRewardedVideoAdForLocation(location)
        // The completion callback clears the field so getShownRewardedAd and getLocation stop
        // reporting this ad.
        showingRewardedVideo?.show(listener) {
            showingRewardedVideo = null
        }
        // Read after show returns, so this is empty when no ad was found or when the completion
        // callback has already run.
        return showingRewardedVideo?.getAdNetwork() ?: ""
    }

    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        cacheNextLocation()
    }

    /**
     * An empty key adds nothing, so the default location stays uncached.
     */
    private fun addOrUpdateDefaultLocation() {
        if (defaultKey.isEmpty()) {
            Log.e(TAG, "addOrUpdateDefaultLocation::defaultKey is empty")
            return
        }

        // Drops a default pair left at the head by an earlier setKey, so setKey("a") then
        // setKey("b") leaves one pair ("b", "default") at the head.
        val firstLocationInQueue = locationQueue.peek()?.location ?: ""
        if (firstLocationInQueue == "default") {
            locationQueue.poll()
        }
        locationQueue.addFirst(KeyLocationPair(defaultKey, "default"))
    }

    private fun getLocation(location: String?) = if (location.isNullOrBlank())
        "default"
    else
        location

    // Locations are cached one at a time; each finished cache starts the next one in the queue.
    private fun cacheNextLocation() {
        Log.d(TAG, "cacheNextLocation::queue=${locationQueue.size}")
        val keyLocationPair = locationQueue.poll()

        if (keyLocationPair != null) {
            Log.d(TAG, "cacheNextLocation: key=${keyLocationPair.key} location=${keyLocationPair.location}")
            // Replaces any earlier ad stored under the same location, disabled first so that its
            // listeners and retries stop.
            locationsHashMap[keyLocationPair.location]?.disable()
            locationsHashMap[keyLocationPair.location] = createRewardedAd(keyLocationPair)
            locationsHashMap[keyLocationPair.location]?.startCaching {
                cacheNextLocation()
            }
        } else
            Log.d(TAG, "cacheNextLocation: queue is empty")
    }

    private fun createRewardedAd(keyLocationPair: KeyLocationPair): TTPRewardedAdImpl {
        return TTPRewardedAdImpl(
            serviceMap,
            keyLocationPair.key,
            keyLocationPair.location,
            rewardedAdsListener
        )
    }

    private fun getRewardedVideoAdForLocation(location: String) : TTPRewardedAdImpl? {

        // For example "shop" with no entry returns the default ad, and null if there is no default
        // either.
        return locationsHashMap[getLocation(location)] ?: locationsHashMap["default"]
    }

    private fun initializeLocations() {
        serviceMap.getService(TTPConfiguration::class.java)
            ?.getConfiguration("additionalConfig")
            ?.optJSONArray("rvLocations")?.let {
                setListOfLocations(it)
            }
    }

    private fun setListOfLocations(jsonArray: JSONArray) {
        Log.d(TAG, "setListOfLocations::jsonArray=$jsonArray")
        // Each element is an object mapping location names to ad keys, so
        // [{"shop":"k1","level":"k2"}] queues two pairs; elements that are not objects are
        // skipped.
        for (index in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.optJSONObject(index)
            jsonObject?.let {
                for (location in it.keys()) {
                    val key = it.optString(location)
                    Log.d(TAG, "setListOfLocations: location=$location key=$key")

                    if (locationsHashMap.containsKey(location)) {
                        Log.w(TAG, "setListOfLocations: location $location already exists")
                    } else {
                        locationQueue.add(KeyLocationPair(key, location))
                    }
                }
            }
        }
    }

    /**
     * An ad key together with the location it is cached under.
     */
    private data class KeyLocationPair (val key: String, val location: String)
}
