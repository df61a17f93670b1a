/*
 * Names why a path could not be produced, with a readable type string for each case and a matching
 * PTRError. The companion looks a case up by its string, or derives the most specific reason for a
 * destination from the current permissions, services and calculated location.
 */
package com.brabevel.core.pathfinding

import com.brabevel.core.management.Pointr
import com.brabevel.core.map.models.PTRError
import com.brabevel.core.positioning.model.LocationAware

enum class PTRPathFailure(val type: String) {
    // GPS and/or BLE off
    NoLocation("No GPS or BLE off"),
    // NoPath but on different Site
    LocationOffSite("Location off site"),
    //// PERMISSIONS
    NoLocationPermission("Location permission off"),
    NoLocationServices("Location services off"),
    NoBluetoothPermission("BLE permission off"),
    NoBluetooth("No GPS or BLE off"),
    // path not available
    NoPath("No path available");

    /**
     * NoPath maps through the else branch to PTRError.NoPath; every other constant has its own
     * explicit case.
     */
    val ptrError
        get() = when (this) {
            NoLocationPermission -> PTRError.NoLocationPermission
            NoLocationServices -> PTRError.NoLocationServices
            NoBluetoothPermission -> PTRError.NoBluetoothPermission
            NoBluetooth -> PTRError.NoBluetooth
            NoLocation -> PTRError.NoLocation
            LocationOffSite -> PTRError.LocationOffSite
            else -> PTRError.NoPath
        }

    companion object {
        fun instance(type: String): PTRPathFailure? {
            // Returns the first constant in declaration order whose type matches, so "No GPS or
            // BLE off" yields NoLocation and never NoBluetooth; an unknown string yields null.
            return values().find { it.type == type }
        }

        fun getPTRPathFailure(destination: LocationAware): PTRPathFailure {
            val currentCalculatedLocation = Pointr.pointr?.positionManager?.currentCalculatedLocation
            // Without a permission manager no specific reason can be determined
            val permissionManager = Pointr.pointr?.permissionManager ?: return PTRPathFailure.NoPath
            // Checks run in order and the first failing one wins: with services off and no
            // Bluetooth permission the result is NoLocationServices. A location that is invalid,
            // or valid but on another site than the destination, yields LocationOffSite.
            return when {
                !permissionManager.isLocationServicesEnabled -> PTRPathFailure.NoLocationServices
                !permissionManager.hasLocationPermissionAlwaysOrWhileInUse -> PTRPathFailure.NoLocationPermission
                !permissionManager.hasBluetoothPermission -> PTRPathFailure.NoBluetoothPermission
                !permissionManager.isBluetoothServicesEnabled -> PTRPathFailure.NoBluetooth
                currentCalculatedLocation == null -> PTRPathFailure.NoLocation
                currentCalculatedLocation.isValid
                        && currentCalculatedLocation.site == destination.location.site -> PTRPathFailure.NoPath
                else -> PTRPathFailure.LocationOffSite
            }
        }
    }
}
