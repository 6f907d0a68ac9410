/*
 * Builds an Amazon APS video ad request for the MAX network, sized by the configured orientation
 * and tagged with a privacy string from the consent data, then passes load calls straight through
 * to it.
 */
package com.privotec.adsmanager.adtypeimpls.amazonAds

import android.content.Context
import android.util.Log
import com.amazon.aps.ads.model.ApsAdNetwork
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import org.json.JSONObject

class TTPAmazonFullScreenAdLoader(context: Context, private val amazonSlotId: String, private val mGlobalConfig: JSONObject?, consentData: TTPConsentData?) {

    companion object{
        const val TAG = "TTPAmazonFullScreenAdLoader"
    }

    val adLoader = DTBAdRequest(context, DTBAdNetworkInfo(ApsAdNetwork.MAX))

    /**
     * This runs after adLoader exists, because initializers run in declaration order, so the
     * consent targeting and the sizes are set before any loadAd call.
     */
    init {
        val (width, height) = getVideoSize()
        setConsent(consentData)
        adLoader.setSizes(DTBAdSize.DTBVideo(width, height, amazonSlotId))
    }

    private fun getVideoSize(): Pair<Int, Int> {
        val orientation = mGlobalConfig?.optString("orientation", "")
        // The match is case-sensitive: only exactly "landscape" gives 480x320, while a missing
        // config, "Landscape" or any other value gives 320x480.
        val isLandscape: Boolean = orientation.equals("landscape", ignoreCase = false)
        return if(isLandscape) Pair(480, 320) else Pair(320, 480)
    }

    private fun setConsent(consentData: TTPConsentData?) {
        // With null consent data, no privacy target is added.
        consentData?.let {
            // CCPA users get 1YN with consent or 1YY without. Everyone else gets 1--, sent under
            // aps_privacy rather than us_privacy.
            val regulationValue = if (consentData.isCcpaJurisdiction) {
                if(consentData.gotConsent()) "1YN" else "1YY"
            } else {
                "1--"
            }
            val key = if (consentData.isCcpaJurisdiction) "us_privacy" else "aps_privacy"
            Log.d(TAG, "getAPSPrivacy :$regulationValue")
            adLoader.putCustomTarget(key, regulationValue)
        }
    }

    fun loadAd(callBack : DTBAdCallback){
        adLoader.loadAd(callBack)
    }
}
