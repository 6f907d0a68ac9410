package com.privotec.ttplugins.ttpcore.interfaces

interface Interstitials {
    fun isReadyAsRVBackfill(): Boolean

    /** Shows the interstitial in a rewarded slot; false when none was shown. */
    fun showAsRVBackfill(location: String?, mode: TTPInterstitialRvMode): Boolean
}
