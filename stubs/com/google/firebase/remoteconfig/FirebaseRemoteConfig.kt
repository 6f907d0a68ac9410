// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): the real client needs
// Google's servers and Firebase's app registration, which these machines can't reach. It keeps
// defaults, fetched and active values; `server` is the remote side that the host or a test sets
// (null: unreachable). Tasks are play-services Tasks.
package com.google.firebase.remoteconfig

import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private var defaults: Map<String, String> = emptyMap()
    private var fetched: Map<String, String>? = null
    private var active: Map<String, String> = emptyMap()
    private var lastFetchMillis: Long? = null

    val all: Map<String, FirebaseRemoteConfigValue>
        get() = (defaults.keys + active.keys).associateWith { getValue(it) }

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults = defaults.mapValues { it.value.toString() }
        return Tasks.forResult(null)
    }

    /** Reaches the server unless the last successful fetch is younger than the minimum interval. */
    fun fetch(): Task<Void> {
        val now = SystemClock.elapsedRealtime()
        lastFetchMillis?.let { if (now - it < settings.minimumFetchIntervalInSeconds * 1000) return Tasks.forResult(null) }
        val serverValues = server ?: return Tasks.forException(IllegalStateException("Remote Config server unreachable"))
        fetched = serverValues.toMap()
        lastFetchMillis = now
        return Tasks.forResult(null)
    }

    /** Makes the fetched values active; false when there was nothing new to activate. */
    fun activate(): Task<Boolean> {
        val values = fetched ?: return Tasks.forResult(false)
        active = values
        fetched = null
        return Tasks.forResult(true)
    }

    fun getValue(key: String): FirebaseRemoteConfigValue =
        active[key]?.let { FirebaseRemoteConfigValue(it, VALUE_SOURCE_REMOTE) }
            ?: defaults[key]?.let { FirebaseRemoteConfigValue(it, VALUE_SOURCE_DEFAULT) }
            ?: FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC)

    companion object {
        const val VALUE_SOURCE_STATIC = 0
        const val VALUE_SOURCE_DEFAULT = 1
        const val VALUE_SOURCE_REMOTE = 2

        private var instance = FirebaseRemoteConfig()

        /** The remote values that a fetch reaches; null when no server can be reached. */
        @Volatile
        @JvmStatic
        var server: Map<String, String>? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseRemoteConfig = instance

        /** Starts the host or a test from an empty Remote Config with no server. */
        @JvmStatic
        @Synchronized
        fun reset() {
            instance = FirebaseRemoteConfig()
            server = null
        }
    }
}

operator fun FirebaseRemoteConfig.get(key: String): FirebaseRemoteConfigValue = getValue(key)

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long, val fetchTimeoutInSeconds: Long) {
    class Builder {
        private var minimumFetchIntervalInSeconds = 12 * 60 * 60L
        private var fetchTimeoutInSeconds = 60L

        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { minimumFetchIntervalInSeconds = seconds }
        fun setFetchTimeoutInSeconds(seconds: Long) = apply { fetchTimeoutInSeconds = seconds }
        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds, fetchTimeoutInSeconds)
    }
}

/** A value and where it came from; each as* throws IllegalArgumentException for another type. */
class FirebaseRemoteConfigValue internal constructor(private val value: String, val source: Int) {
    fun asString(): String = value

    fun asBoolean(): Boolean = when {
        value.equals("true", ignoreCase = true) -> true
        value.equals("false", ignoreCase = true) -> false
        else -> throw IllegalArgumentException("[$value] is not a Boolean")
    }

    fun asLong(): Long = value.toLongOrNull() ?: throw IllegalArgumentException("[$value] is not a Long")

    fun asDouble(): Double = value.toDoubleOrNull() ?: throw IllegalArgumentException("[$value] is not a Double")
}
