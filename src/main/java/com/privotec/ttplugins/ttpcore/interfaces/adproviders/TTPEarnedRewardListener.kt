package com.privotec.ttplugins.ttpcore.interfaces.adproviders

/** The game's reward callback. */
fun interface TTPEarnedRewardListener {
    fun onUserEarnedReward(amount: Int, label: String?, adNetwork: String?)
}
