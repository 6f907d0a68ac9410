/*
 * Follows the device's default network. Listeners get true when a default network becomes
 * available and false when it is lost. isConnectedToTheInternet instead queries the active network
 * afresh on each call.
 */
package com.privotec.ttplugins.ttpcore.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.util.concurrent.CopyOnWriteArrayList

/** Whether the device is online, and a word to each listener when the default network comes or goes. */
class TTPConnectivityManager(context: Context) {

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Copy-on-write, so a listener added during a callback does not disturb the iteration in
     * progress.
     */
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    init {
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = listeners.forEach { it(true) }
            override fun onLost(network: Network) = listeners.forEach { it(false) }
        })
    }

    @Suppress("DEPRECATION")
    fun isConnectedToTheInternet(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    fun addListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
    }
}
