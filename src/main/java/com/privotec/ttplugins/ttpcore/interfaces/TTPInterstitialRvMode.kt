package com.privotec.ttplugins.ttpcore.interfaces

/** How a rewarded slot may use an interstitial: never, as backfill, on higher value, or both. */
enum class TTPInterstitialRvMode {
    TTP_INTER_NORMAL,
    TTP_INTER_RV_BACKFILL,
    TTP_INTER_RV_BACKFILL_MAX_VALUE,
    TTP_INTER_RV_BACKFILL_AND_MAX_VALUE
}
