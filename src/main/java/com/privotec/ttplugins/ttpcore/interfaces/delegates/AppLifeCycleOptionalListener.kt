package com.privotec.ttplugins.ttpcore.interfaces.delegates

import com.privotec.ttplugins.ttpcore.TTPSessionMgr

/** App life-cycle events; a listener overrides only those it needs. */
interface AppLifeCycleOptionalListener {
    fun onResume(sessionState: TTPSessionMgr.SessionState) {}
}
