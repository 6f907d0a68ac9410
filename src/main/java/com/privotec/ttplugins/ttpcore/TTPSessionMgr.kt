package com.privotec.ttplugins.ttpcore

import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage

/**
 * Counts sessions in local storage: each start of the app is a new session, and the first resume
 * of a run says so; a later resume in the same run does not.
 */
class TTPSessionMgr(localStorage: TTPLocalStorage) {

    enum class SessionState { NEW_SESSION, SAME_SESSION }

    private val sessionNumber: Long = (localStorage.getString(KEY_SESSION_NUMBER)?.toLongOrNull() ?: 0L) + 1
    private var resumedInThisRun = false

    init {
        localStorage.setString(KEY_SESSION_NUMBER, sessionNumber.toString())
    }

    fun getSessionNumber(): Long = sessionNumber

    @Synchronized
    fun onResume(): SessionState {
        val state = if (resumedInThisRun) SessionState.SAME_SESSION else SessionState.NEW_SESSION
        resumedInThisRun = true
        return state
    }

    companion object {
        private const val KEY_SESSION_NUMBER = "ttpSessionNumber"

        @JvmStatic
        fun isNewSession(state: SessionState) = state == SessionState.NEW_SESSION
    }
}
