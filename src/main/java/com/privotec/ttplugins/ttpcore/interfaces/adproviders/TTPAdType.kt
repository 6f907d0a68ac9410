/*
 * Ad kinds, as written in floor messages and impression events.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

enum class TTPAdType {
    INTERSTITIALS,
    REWARDED_ADS,
    REWARDED_INTERSTITIAL
}
