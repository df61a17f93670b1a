/*
 * The update starts from the map's current camera position and overrides only the fields that were
 * given. PTRCameraUpdateRequest pairs an update with the way CameraManager should move and the
 * callback for when it is done.
 */
package com.brabevel.core.map.helpers

import com.brabevel.core.map.models.CameraRequestType
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

/** A camera change from the current position: a negative value or a null target keeps the current one. */
class PTRCameraUpdate(
    val heading: Double = -1.0,
    val target: LatLng? = null,
    val pitch: Double = -1.0,
    val zoom: Double = -1.0,
    val padding: DoubleArray? = null
) : CameraUpdate {
    override fun getCameraPosition(mapboxMap: MapboxMap): CameraPosition {
        val builder = CameraPosition.Builder(mapboxMap.cameraPosition)
        // Zero counts as a value: a heading of 0 turns to north, and only a negative heading keeps
        // the current bearing.
        if (heading >= 0) builder.bearing(heading)
        if (pitch >= 0) builder.tilt(pitch)
        if (zoom >= 0) builder.zoom(zoom)
        target?.let { builder.target(it) }
        // When padding is given, it replaces the current padding whole.
        padding?.let { builder.padding(it) }
        return builder.build()
    }
}

/** A camera update waiting in CameraManager's queue, and what to call when it is done. */
class PTRCameraUpdateRequest(
    val cameraUpdate: CameraUpdate,
    val cameraRequestType: CameraRequestType,
    val onComplete: (String?) -> Unit
)
