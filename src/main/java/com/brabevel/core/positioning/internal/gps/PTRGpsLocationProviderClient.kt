/*
 * Relays GPS locations and geofence events to the native core through its pointer. Registration is
 * driven by onStateUpdated and guarded by started, so repeated RUNNING or OFF events change
 * nothing. Between those two states, one fixed listener instance forwards each location, and the
 * receiver's geofence events go to the core unchanged.
 */
package com.brabevel.core.positioning.internal.gps

import android.location.Location
import com.brabevel.GpsLocationProvider
import com.brabevel.GpsUpdateParams
import com.brabevel.core.management.ConfigurationManager
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.interfaces.PointrListener
import com.brabevel.core.receiver.GpsGeofenceBroadcastReceiver
import com.brabevel.core.util.CppSharedPtr
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The core's GPS client. While the SDK runs it takes in the GPS geofence events and, when the
 * configuration enables GPS tracking in the foreground, GPS updates: each location goes to the
 * core. Updates stop when the SDK turns off.
 */
internal class PTRGpsLocationProviderClient(
    private val cppSharedPtr: CppSharedPtr,
    private val gpsLocationProvider: GpsLocationProvider,
    private val configurationManager: ConfigurationManager
) : PointrListener, GpsGeofenceBroadcastReceiver.Listener {
    interface Listener {
        fun onGpsLocationReceived(location: Location)
    }

    private val started = AtomicBoolean(false)

    /**
     * Kept in one field, so removeListener gets the same instance that addListener registered.
     */
    private val gpsListener = object : Listener {
        override fun onGpsLocationReceived(location: Location) = onGpsLocationReceived0(cppSharedPtr, location)
    }

    override fun onStateUpdated(state: Pointr.State) {
        // compareAndSet lets only the first RUNNING after OFF register; states other than RUNNING
        // and OFF do nothing.
        if (state == Pointr.State.RUNNING && started.compareAndSet(false, true)) {
            GpsGeofenceBroadcastReceiver.addStaticListener(this)
            gpsLocationProvider.addListener(gpsListener)
            // With the setting false or null, the listeners stay registered but no updates are
            // requested.
            if (configurationManager.globalConfiguration.positionManagerConfiguration.isGpsTrackingEnabledInForeground == true) {
                // Asks for updates at a one-second interval.
                gpsLocationProvider.startGpsUpdates(GpsUpdateParams(priority = 1, intervalSeconds = 1.0))
            }
        } else if (state == Pointr.State.OFF && started.compareAndSet(true, false)) {
            // Called even when updates were never started.
            gpsLocationProvider.stopGpsUpdates()
            gpsLocationProvider.removeListener(gpsListener)
            GpsGeofenceBroadcastReceiver.removeStaticListener(this)
        }
    }

    override fun onGeofenceEvent(geofenceIds: List<String>, geofenceTransition: Int) {
        onGeofenceEvent0(cppSharedPtr, geofenceIds, geofenceTransition)
    }

    private external fun onGpsLocationReceived0(cppSharedPtr: CppSharedPtr, location: Location)
    private external fun onGeofenceEvent0(cppSharedPtr: CppSharedPtr, geofenceIds: List<String>, geofenceTransition: Int)

    companion object {
        // Loaded when the class is initialized, before any native call.
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
