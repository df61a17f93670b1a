/*
 * Reads the app's grants through ContextCompat on every access, with no cache. Requests go out
 * through ActivityCompat, and the host forwards their results to onRequestPermissionsResult, which
 * re-reads the grants before notifying listeners. Several checks depend on the API level:
 * background location exists from Q, runtime Bluetooth permissions from S, and isLocationEnabled
 * from P.
 */
package com.brabevel.core.management

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Checks and requests the location and Bluetooth permissions through Android's permission APIs.
 * The host hands the request results to [onRequestPermissionsResult], which tells the listeners.
 */
class PermissionManager(private val context: Context) {
    interface Listener {
        fun onLocationPermissionGranted(state: LocationPermissionState)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    var shouldRequestLocationPermissionForWhileInUse = true
    var shouldRequestLocationPermissionForAlways = true

    /**
     * Either precision counts, so coarse location alone is enough for WhileInUse.
     */
    val hasLocationPermissionWhileInUse: Boolean
        get() = isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Before Q, foreground access covered background too. For example, API 28 with coarse granted
     * gives true, while API 30 also needs ACCESS_BACKGROUND_LOCATION.
     */
    val hasLocationPermissionAlways: Boolean
        get() = hasLocationPermissionWhileInUse &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION))

    val hasLocationPermissionAlwaysOrWhileInUse: Boolean
        get() = hasLocationPermissionAlways || hasLocationPermissionWhileInUse

    /**
     * Below S the list is empty, and all() over an empty array is true, so no Bluetooth grant is
     * needed there.
     */
    val hasBluetoothPermission: Boolean
        get() = bluetoothPermissions().all { isGranted(it) }

    val isLocationServicesEnabled: Boolean
        get() {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
            // Below P a present manager counts as enabled; a missing manager always reports off.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.P || manager.isLocationEnabled
        }

    /**
     * False when the service or its adapter is missing, as on a device without Bluetooth.
     */
    val isBluetoothServicesEnabled: Boolean
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.isEnabled == true

    /**
     * Checked from strongest to weakest, because a background grant also satisfies WhileInUse and
     * must still report Always.
     */
    val locationPermissionState: LocationPermissionState
        get() = when {
            hasLocationPermissionAlways -> LocationPermissionState.Always
            hasLocationPermissionWhileInUse -> LocationPermissionState.WhileInUse
            else -> LocationPermissionState.Denied
        }

    fun requestLocationPermissionForWhileInUse(activity: Activity, requestCode: Int) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            requestCode
        )
    }

    /** Android grants "always" only once "while in use" is granted. */
    fun requestLocationPermissionForAlways(activity: Activity, requestCode: Int) {
        // Below Q the foreground request also covers background. From Q on, background is asked
        // only while foreground is held; otherwise nothing is asked and no result arrives.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            requestLocationPermissionForWhileInUse(activity, requestCode)
        } else if (hasLocationPermissionWhileInUse) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), requestCode)
        }
    }

    fun requestBluetoothPermission(activity: Activity, requestCode: Int) {
        val permissions = bluetoothPermissions()
        // Below S nothing is asked, so no dialog appears and no result arrives.
        if (permissions.isNotEmpty()) ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** The result of a permission request: a granted location permission is told to the listeners. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val locationAsked = permissions.any { it.endsWith("_LOCATION") }
        // Re-reads the grants rather than using grantResults, so grants made earlier count too.
        val state = locationPermissionState
        // Only grants are told: a denial, or a result about Bluetooth alone, notifies nobody.
        if (locationAsked && state != LocationPermissionState.Denied) {
            listeners.forEach { it.onLocationPermissionGranted(state) }
        }
    }

    private fun bluetoothPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            emptyArray()
        }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
