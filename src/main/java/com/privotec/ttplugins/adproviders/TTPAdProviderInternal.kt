/*
 * The event calls a provider makes about its ad requests and loads; TTPAdProviderImpl turns them
 * into analytics events.
 */
package com.privotec.ttplugins.adproviders

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import org.json.JSONObject

/** The ad request and load events that the providers send. */
interface TTPAdProviderInternal {
    fun sendAdRequestEvent(adType: TTPAdType, adUnitId: String?, adRequestId: String?)
    fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfo: JSONObject?, adUnitId: String? = null)
    /**
     * adUnitId must be passed but may be null; loadTimeInSeconds defaults to null, and the event
     * then leaves it out.
     */
    fun sendAdReadyEvent(
        isReady: Boolean, adNetwork: String?, adType: TTPAdType, ad: TTPAd?, revenue: Double?,
        errorMessage: String?, adUnitId: String?, loadTimeInSeconds: Double? = null
    )
}
