/*
 * A thin wrapper over the app's private SharedPreferences file named ttpLocalStorage. Every setter
 * writes with apply, which updates memory at once and saves to disk in the background, so a get
 * right after a set already sees the new value.
 */
package com.privotec.ttplugins.ttpcore.common

import android.content.Context

/** The plug-in's values in the app's SharedPreferences. */
class TTPLocalStorage(context: Context) {

    private val preferences = context.getSharedPreferences("ttpLocalStorage", Context.MODE_PRIVATE)

    fun getString(key: String, defaultValue: String? = null): String? = preferences.getString(key, defaultValue)

    /**
     * A null value removes the key, so a later getString returns the default.
     */
    fun setString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun setBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun getFloat(key: String, defaultValue: Float): Float = preferences.getFloat(key, defaultValue)

    fun setFloat(key: String, value: Float) = preferences.edit().putFloat(key, value).apply()
}
