/*
 * Loads by key and shows at a location. The listener may be set to null, and the show and
 * impression parameters may come back null.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

import org.json.JSONObject

interface TTPRewardedInterstitialsProvider {
    fun loadAd(key: String)
    fun show(location: String)
    fun getAdNetwork(): String
    fun setListener(listener: TTPRewardedInterstitialsListener?)
    fun loaded(): Boolean
    fun getAdShowEventParameters(): JSONObject?
    fun createFirebaseAdImpressionEvent(): JSONObject?
}
