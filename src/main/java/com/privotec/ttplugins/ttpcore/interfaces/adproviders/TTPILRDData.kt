/*
 * Copies a MaxAd's revenue, network, format label and ad unit id when it is built; only adUnitId
 * can change afterwards.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

import com.applovin.mediation.MaxAd

/** Impression-level revenue data of one MAX ad. */
class TTPILRDData(ad: MaxAd) {
    private val revenue: Double = ad.revenue
    val networkName: String = ad.networkName
    val adFormat: String = ad.format.label
    var adUnitId: String? = ad.adUnitId

    fun getRevenue(): Double = revenue
}
