// Stand-in for Amazon APS bid requests (com.amazon.device.ads), an ad service that is not served
// here: only the members this plug-in calls. loadAd answers on the main looper with a response
// that carries the request's slots, sizes and custom targets.
package com.amazon.device.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amazon.aps.ads.model.ApsAdNetwork

open class DTBAdSize(val width: Int, val height: Int, val slotUUID: String) {
    override fun toString() = "${width}x$height $slotUUID"

    class DTBVideo(width: Int, height: Int, slotUUID: String) : DTBAdSize(width, height, slotUUID)
}

data class DTBAdNetworkInfo(val adNetwork: ApsAdNetwork)

data class DTBAdResponse(val adNetworkInfo: DTBAdNetworkInfo, val adSizes: List<DTBAdSize>, val customTargets: Map<String, String>)

class AdError(val message: String)

interface DTBAdCallback {
    fun onSuccess(response: DTBAdResponse)
    fun onFailure(error: AdError)
}

class DTBAdRequest(context: Context, private val networkInfo: DTBAdNetworkInfo) {
    private var sizes: List<DTBAdSize> = emptyList()
    private val customTargets = mutableMapOf<String, String>()

    fun setSizes(vararg sizes: DTBAdSize) {
        this.sizes = sizes.toList()
    }

    fun putCustomTarget(key: String, value: String) {
        customTargets[key] = value
    }

    fun loadAd(callback: DTBAdCallback) {
        val response = DTBAdResponse(networkInfo, sizes, customTargets.toMap())
        Handler(Looper.getMainLooper()).post {
            if (response.adSizes.isEmpty()) callback.onFailure(AdError("No ad size set")) else callback.onSuccess(response)
        }
    }
}
