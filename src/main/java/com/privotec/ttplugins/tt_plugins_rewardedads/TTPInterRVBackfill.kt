/*
 * Decides whether a rewarded ad can be shown and which ad to show, with a loaded interstitial as
 * backfill and last known revenues compared. Each call to isReady and show polls readiness from
 * both services. The revenue fields are set from outside through the two setters, and only the two
 * max-value modes consult them. When both revenues are known and the interstitial's is strictly
 * higher, the interstitial is tried first; otherwise the rewarded ad leads.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.util.Log
import com.privotec.ttplugins.ttpcore.common.TTPErrorCenter
import com.privotec.ttplugins.ttpcore.common.TTPErrorCode
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode

class TTPInterRVBackfill(
    private val rvService: TTPRewardedAdsServiceImpl,
    private val interService: Interstitials
) {

    companion object {
        const val TAG = "TTPInterRVBackfill"
    }

    private var loadedInterRevenue: Double? = null
    private var loadedRvRevenue: Double? = null

    /**
     * Normal and max-value-only modes need the rewarded ad itself; the backfill modes accept
     * either ad. Any other mode records a backfill load error and reports not ready.
     */
    fun isReady(mode: TTPInterstitialRvMode): Boolean {

        val isRVReady = rvService.adIsLoaded()
        val isInterReady = interService.isReadyAsRVBackfill()

        Log.d(TAG, "isReady called for mode: $mode; isRVReady: $isRVReady; isInterReady: $isInterReady")

        if (mode == TTPInterstitialRvMode.TTP_INTER_NORMAL ||
            mode == TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE) {
            return isRVReady
        }

        if (mode == TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL ||
            mode == TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE) {
            return isRVReady || isInterReady
        }

        TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_Backfill_Load)
        Log.e(TAG, "isReady unknown mode!")
        return false

    }

    fun show(location: String?, mode: TTPInterstitialRvMode): Boolean {

        Log.d(TAG, "show called for mode: $mode and location: $location")
        val isRVReady = rvService.adIsLoaded()
        val isInterReady = interService.isReadyAsRVBackfill()
        Log.d(TAG, "show called; isRVReady: $isRVReady; isInterReady: $isInterReady")

        when (mode) {
            TTPInterstitialRvMode.TTP_INTER_NORMAL -> {
                if (isRVReady) {
                    return rvService.internalShow(location)
                } else {
                    Log.e(TAG, "show: RV is not ready")
                    return false
                }
            }
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL -> {
                if (isRVReady) {
                    Log.d(TAG, "show: RV is ready")
                    return rvService.internalShow(location)
                } else if (isInterReady) {
                    Log.d(TAG, "show: inter is ready")
                    return interService.showAsRVBackfill(location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL)
                } else {
                    Log.e(TAG, "show: inter and RV not ready")
                    return false
                }
            }
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE -> {

                // The returns inside these lets exit show directly. If either revenue is null, or
                // the interstitial's is not strictly greater (e.g. 0.02 against 0.02), control
                // falls through to the rewarded-only path below.
                loadedInterRevenue?.let { interRevenue ->
                    loadedRvRevenue?.let { rvRevenue ->
                        Log.d(TAG, "show: inter revenue: $interRevenue; rv revenue: $rvRevenue")
                        if (interRevenue > rvRevenue) {
                            Log.d(TAG, "show: inter revenue > rv revenue")
                            return if (isInterReady) {
                                Log.d(TAG, "show: showing inter")
                                interService.showAsRVBackfill(location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE)
                            } else if (isRVReady) {
                                Log.d(TAG, "show: inter not ready, showing rv")
                                rvService.internalShow(location)
                            } else {
                                false
                            }
                        }
                    }
                }
                // In this mode the interstitial is never a fallback for a missing rewarded ad, so
                // without revenue data only the rewarded ad can show.
                Log.d(TAG, "show: rv revenue > inter revenue")
                return if (isRVReady) {
                    rvService.internalShow(location)
                } else {
                    false
                }
            }
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE -> {

                // Same revenue comparison as the max-value mode, and a winning interstitial is
                // still shown tagged as max-value.
                loadedInterRevenue?.let { interRevenue ->
                    loadedRvRevenue?.let { rvRevenue ->
                        if (interRevenue > rvRevenue) {
                            return if (isInterReady) {
                                interService.showAsRVBackfill(location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE)
                            } else if (isRVReady) {
                                rvService.internalShow(location)
                            } else {
                                false
                            }
                        }
                    }
                }
                // When the comparison does not pick the interstitial, this acts like plain
                // backfill: rewarded first, then the interstitial tagged as backfill.
                return if (isRVReady) {
                    rvService.internalShow(location)
                } else if (isInterReady) {
                    interService.showAsRVBackfill(location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL)
                } else {
                    false
                }
            }
        }
    }

    /**
     * Passing null clears the stored revenue, which turns off the revenue comparison in show until
     * a value is set again.
     */
    fun setLoadedInterRevenue(interRevenue: Double?) {
        loadedInterRevenue = interRevenue
    }

    fun setLoadedRvRevenue(rvRevenue: Double?) {
        loadedRvRevenue = rvRevenue
    }

}
