/*
 * Requests fused location updates delivered as broadcasts to GpsBroadcastReceiver and fans each
 * received location out to registered PTRGpsLocationProviderClient listeners. startGpsUpdates
 * checks permission, maps the caller's priority and interval into a LocationRequest, subscribes to
 * the receiver and then registers a PendingIntent with the fused client; the receiver hands
 * batches back through onGpsLocationsReceived. stopGpsUpdates unsubscribes and rebuilds an equal
 * PendingIntent so the fused client can cancel the same request.
 */
package com.brabevel

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.brabevel.core.management.PermissionManager
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.positioning.internal.gps.PTRGpsLocationProviderClient
import com.brabevel.core.receiver.GpsBroadcastReceiver
import com.brabevel.core.util.PTRAdvertiserImpl
import com.brabevel.core.util.internal.advertise

internal class GpsLocationProvider(
    private val context: Context,
    private val permissionManager: PermissionManager,
) : PTRAdvertiserImpl<PTRGpsLocationProviderClient.Listener>(), GpsBroadcastReceiver.Listener {

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    fun startGpsUpdates(params: GpsUpdateParams) {
        // Without foreground location permission the method registers nothing, so no listener is
        // attached to the receiver.
        if (!permissionManager.hasLocationPermissionWhileInUse) {
            Plog.e("Location permission is not granted. Won't start to listen to gps updates!")
            return
        }

        // Fused location priorities: 100 high accuracy, 102 balanced, 104 low power, 105 passive
        val priority = when (params.priority) {
            // Caller priorities 1–2 become high accuracy, 3–4 balanced and 5–7 low power; any
            // other value, including 0 or a negative one, falls back to passive.
            1, 2 -> {
                Priority.PRIORITY_HIGH_ACCURACY
            }

            3, 4 -> {
                Priority.PRIORITY_BALANCED_POWER_ACCURACY
            }

            5, 6, 7 -> {
                Priority.PRIORITY_LOW_POWER
            }

            else -> {
                Priority.PRIORITY_PASSIVE
            }
        }

        // Seconds to milliseconds, e.g. an interval of 5 becomes 5000 ms.
        val interval = (params.intervalSeconds * 1000).toLong()

        val locationRequest = LocationRequest.Builder(priority, interval).build()

        // The provider subscribes before requesting updates so the first broadcast batch already
        // finds it listening.
        GpsBroadcastReceiver.addGpsListener(this)

        try {
            val intent = Intent(context, GpsBroadcastReceiver::class.java)
            intent.action = "com.brabevel.core.receiver.GpsBroadcastReceiver.action.PROCESS_UPDATES"
            // From Android 12 a mutability flag is mandatory; a mutable intent lets the fused
            // provider put location results into the broadcast.
            val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
            } else {
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            fusedLocationClient.requestLocationUpdates(locationRequest, pendingIntent)
        } catch (e: SecurityException) {
            Plog.e("Location permission is not granted. SDK will not get GPS location updates: $e")
        }
    }

    override fun onGpsLocationsReceived(listOfGpsLocations: List<Location>) {
        // Each location in a batch is advertised separately, in list order; an empty batch
        // notifies nobody.
        listOfGpsLocations.forEach { location ->
            advertise { listener -> listener.onGpsLocationReceived(location) }
        }
    }

    fun stopGpsUpdates() {
        GpsBroadcastReceiver.removeGpsListener(this)

        // The component, action and request code 0 are the same as in startGpsUpdates, so this
        // PendingIntent matches the registered one and removal cancels those updates.
        val intent = Intent(context, GpsBroadcastReceiver::class.java)
        intent.action = "com.brabevel.core.receiver.GpsBroadcastReceiver.action.PROCESS_UPDATES"
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        } else {
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        fusedLocationClient.removeLocationUpdates(pendingIntent)
    }
}
