/*
 * Lists the error kinds the map can report. Each constant can carry optional retry and dismiss
 * callbacks. A companion function turns a path-finding failure into one of these kinds.
 */
package com.brabevel.core.map.models

import com.brabevel.core.pathfinding.PTRPathFailure

enum class PTRError {
    NoLocationServices,
    NoBluetooth,
    NoLocationAuthorization,
    NoLocation,
    NoPath,
    LocationOffSite,
    Generic,
    InvalidUrl,
    MapLoadingGenericError,
    MapRetrievalError,
    NoSite,
    NoBuilding,
    NoLevel,
    NoPoi,
    InvalidCoordinate,
    NoLocationPermission,
    NoBluetoothPermission;

    /**
     * Enum constants are singletons, so a callback set here is shared by every use of that
     * constant until it is replaced or cleared.
     */
    var retryAction: (() -> Unit)? = null

    var dismissAction: (() -> Unit)? = null

    companion object {
        /**
         * Six failure kinds map to the error of the same name, and every other PTRPathFailure
         * falls back to NoPath.
         */
        fun getPTRErrorFromPTRPathFailure(pathFailure: PTRPathFailure): PTRError {
            return when (pathFailure) {
                PTRPathFailure.NoLocation -> NoLocation
                PTRPathFailure.LocationOffSite -> LocationOffSite
                PTRPathFailure.NoLocationPermission -> NoLocationPermission
                PTRPathFailure.NoLocationServices -> NoLocationServices
                PTRPathFailure.NoBluetoothPermission -> NoBluetoothPermission
                PTRPathFailure.NoBluetooth -> NoBluetooth
                else -> NoPath
            }
        }
    }
}
