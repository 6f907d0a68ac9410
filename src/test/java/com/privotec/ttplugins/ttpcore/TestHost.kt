package com.privotec.ttplugins.ttpcore

import android.app.Activity
import android.os.Looper
import com.applovin.mediation.MaxStandIn
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.privotec.ttplugins.ttpcore.adsFloorManager.TTPAdsFloorManagerImpl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The host's part in tests: an Activity with the game's assets, started as the game starts the plug-in. */
class TestHost(config: String = "{}", defaults: String? = null) {
    val controller = Robolectric.buildActivity(Activity::class.java).create()
    val activity: Activity = controller.get()
    /**
     * There is one instance per application, so events from every host in a test land in one list.
     */
    val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(activity)

    init {
        // Entries under assets/ttpGameConfig/ in the zip show up as asset files once the zip is
        // added as an asset path.
        val zip = File.createTempFile("host-assets", ".apk")
        ZipOutputStream(zip.outputStream()).use { out ->
            mapOf("config.json" to config, "keyvalue/defaults.json" to defaults).forEach { (name, text) ->
                if (text != null) {
                    out.putNextEntry(ZipEntry("assets/ttpGameConfig/$name"))
                    out.write(text.toByteArray())
                }
            }
        }
        ReflectionHelpers.callInstanceMethod<Any>(activity.assets, "addAssetPath",
            ReflectionHelpers.ClassParameter.from(String::class.java, zip.path))
    }

    /** Starts the plug-in; the activity then resumes, as at an app start. */
    fun start(): TTPServiceManager.ServiceMap = TTPServiceManager(activity).serviceMap.also { controller.start().resume() }

    /**
     * Each event's Bundle is asserted non-null.
     */
    fun events(name: String) = analytics.loggedEvents.filter { it.first == name }.map { it.second!! }

    companion object {
        /**
         * Advances the main looper's clock and runs due tasks; seconds are truncated to whole
         * milliseconds (0.01 gives 10 ms), and 0 runs only tasks already due.
         */
        fun idle(seconds: Double = 0.0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))

        /** Clears what the stand-ins and the plug-in keep across tests in one process. */
        fun reset() {
            MaxStandIn.unfilledAdUnitIds.clear()
            MaxStandIn.revenueByAdUnitId.clear()
            FirebaseRemoteConfig.reset()
            // The static field would otherwise carry a value from one test to the next.
            ReflectionHelpers.setStaticField(TTPAdsFloorManagerImpl::class.java, "getNextFloorUnityMethod", null)
        }
    }
}
