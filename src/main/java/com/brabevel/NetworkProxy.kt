/*
 * Keeps one connectivity callback per listener in a concurrent map. start reports the current
 * state and then registers a default-network callback, and stop unregisters that callback.
 */
package com.brabevel

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.util.concurrent.ConcurrentHashMap

/**
 * Watches Android's connectivity: each started listener hears at once whether a network is
 * available, then each change, until it is stopped.
 */
class NetworkProxy(context: Context) {
    interface Listener {
        fun onConnectionStateChange(isNetworkAvailable: Boolean)
    }

    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val callbacks = ConcurrentHashMap<Listener, ConnectivityManager.NetworkCallback>()

    fun start(listener: Listener) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = listener.onConnectionStateChange(true)

            override fun onLost(network: Network) = listener.onConnectionStateChange(false)
        }
        // putIfAbsent returns the stored callback when the listener was started before. In that
        // case the new callback is dropped and nothing is reported again.
        if (callbacks.putIfAbsent(listener, callback) != null) return
        // activeNetwork is null when no network is up, so the report is false. Android also calls
        // onAvailable right after registration when a default network exists, so the listener can
        // hear true twice.
        listener.onConnectionStateChange(connectivityManager.activeNetwork != null)
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    fun stop(listener: Listener) {
        // Stopping a listener that was never started does nothing.
        callbacks.remove(listener)?.let { connectivityManager.unregisterNetworkCallback(it) }
    }
}
