package com.brabevel

import com.brabevel.core.management.models.Level
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment
import com.mapbox.mapboxsdk.maps.MapboxMap
import java.lang.ref.WeakReference

/**
 * Turns what happens on the map into MapEventsListener events for the map fragment's listeners:
 * zoom changes once resumed (when the map is ready), and level changes.
 */
class MapEventsWorker(mapFragment: PTRMapFragment) {
    private val fragmentRef = WeakReference(mapFragment)
    private var lastZoom = Double.NaN
    private var resumed = false
    private val cameraMoveListener = MapboxMap.OnCameraMoveListener { onCameraMoved() }

    fun resume() {
        if (resumed) return
        resumed = true
        fragmentRef.get()?.mapBoxMap?.get()?.let { map ->
            lastZoom = map.cameraPosition.zoom
            map.addOnCameraMoveListener(cameraMoveListener)
        }
    }

    fun pause() {
        resumed = false
        fragmentRef.get()?.mapBoxMap?.get()?.removeOnCameraMoveListener(cameraMoveListener)
    }

    /** The map now shows [level]; [fromUserAction] tells whether the map should zoom to it. */
    fun notifyLevelChanged(level: Level, fromUserAction: Boolean) {
        val mapFragment = fragmentRef.get() ?: return
        mapFragment.advertise { (it as? MapEventsListener)?.mapDidChangeLevel(mapFragment, level, fromUserAction) }
    }

    private fun onCameraMoved() {
        val mapFragment = fragmentRef.get() ?: return
        val zoom = mapFragment.mapBoxMap?.get()?.cameraPosition?.zoom ?: return
        if (zoom != lastZoom) {
            lastZoom = zoom
            mapFragment.advertise { (it as? MapEventsListener)?.mapDidZoom(mapFragment, zoom) }
        }
    }
}
