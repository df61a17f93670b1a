package com.brabevel.core.receiver

import android.content.Context
import android.content.Intent
import android.location.Location
import com.brabevel.core.nativecore.wrappers.Plog
import com.google.android.gms.location.LocationResult
import java.util.concurrent.CopyOnWriteArraySet

/** Receives the fused location provider's updates and hands each batch of locations to its listeners. */
class GpsBroadcastReceiver : PointrBroadcastReceiver() {
    interface Listener {
        fun onGpsLocationsReceived(listOfGpsLocations: List<Location>)
    }

    override fun handleBroadcast(context: Context, intent: Intent) {
        val result = LocationResult.extractResult(intent)
        if (result == null) {
            Plog.w("The GPS broadcast has no location result")
            return
        }
        gpsListeners.forEach { it.onGpsLocationsReceived(result.locations) }
    }

    companion object {
        /** Shared by every receiver instance, as the system creates one per broadcast. */
        private val gpsListeners = CopyOnWriteArraySet<Listener>()

        @JvmStatic
        fun addGpsListener(listener: Listener) {
            gpsListeners.add(listener)
        }

        @JvmStatic
        fun removeGpsListener(listener: Listener) {
            gpsListeners.remove(listener)
        }
    }
}
