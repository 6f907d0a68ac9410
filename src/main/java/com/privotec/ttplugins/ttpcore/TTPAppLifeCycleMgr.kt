/*
 * Forwards resumes of the host activity to the registered listeners, together with the session
 * state. The constructor registers with the Application straight away. On each resume of that
 * activity, it first asks the session manager for the state, which marks the run as resumed, and
 * then gives that one state to every listener.
 */
package com.privotec.ttplugins.ttpcore

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import java.util.concurrent.CopyOnWriteArrayList

/** Tells each registered listener when the host activity resumes, with the session's state. */
class TTPAppLifeCycleMgr(private val hostActivity: Activity, private val sessionMgr: TTPSessionMgr) {

    private val listeners = CopyOnWriteArrayList<AppLifeCycleOptionalListener>()

    init {
        hostActivity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // Callbacks arrive for every activity of the application, and the identity check
                // keeps any other activity from advancing the session.
                if (activity !== hostActivity) return
                val sessionState = sessionMgr.onResume()
                listeners.forEach { it.onResume(sessionState) }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun register(listener: AppLifeCycleOptionalListener) {
        listeners.add(listener)
    }
}
