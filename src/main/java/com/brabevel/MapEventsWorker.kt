/*
 * Adds four map listeners while resumed and turns their callbacks into events sent through the
 * fragment's advertise. resume adds the listeners once, and they stay until pause removes them.
 * The fragment is held weakly, and each handler returns quietly once the fragment or its map is
 * gone. Scroll and rotation events reach MapEventsListener first and then
 * TrackingModeEventsListener.
 */
package com.brabevel

import android.graphics.PointF
import com.brabevel.core.geometry.GeoPoint
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.models.PTRMapViewBounds
import com.brabevel.core.map.models.events_listeners.TrackingModeEventsListener
import com.brabevel.core.positioning.model.CalculatedLocation
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment
import com.mapbox.mapboxsdk.maps.MapboxMap
import java.lang.ref.WeakReference

/**
 * Turns what happens on the map into MapEventsListener events for the map fragment's listeners,
 * once resumed (when the map is ready): zoom changes, the user's taps (on a POI or elsewhere),
 * scrolls and rotations, which also reach the tracking mode; and level changes.
 */
class MapEventsWorker(mapFragment: PTRMapFragment) {
    private val fragmentRef = WeakReference(mapFragment)
    /**
     * Stays NaN until resume reads the camera. NaN is unequal to every zoom, so while it stays NaN
     * the next camera move always reports.
     */
    private var lastZoom = Double.NaN
    /**
     * Guards resume, so a second call does not add the listeners twice.
     */
    private var resumed = false
    /**
     * Each listener is created once and kept, so pause removes the very instances that resume
     * added.
     */
    private val cameraMoveListener = MapboxMap.OnCameraMoveListener { onCameraMoved() }
    private val clickListener = MapboxMap.OnMapClickListener { onClicked(it) }
    private val moveListener = MapboxMap.OnMoveListener { onScrolled() }
    private val rotateListener = MapboxMap.OnRotateListener { onRotated() }

    fun resume() {
        if (resumed) return
        resumed = true
        fragmentRef.get()?.mapBoxMap?.get()?.let { map ->
            lastZoom = map.cameraPosition.zoom
            map.addOnCameraMoveListener(cameraMoveListener)
            map.addOnMapClickListener(clickListener)
            map.addOnMoveListener(moveListener)
            map.addOnRotateListener(rotateListener)
        }
    }

    fun pause() {
        resumed = false
        fragmentRef.get()?.mapBoxMap?.get()?.let { map ->
            map.removeOnCameraMoveListener(cameraMoveListener)
            map.removeOnMapClickListener(clickListener)
            map.removeOnMoveListener(moveListener)
            map.removeOnRotateListener(rotateListener)
        }
    }

    /** The map now shows [level]; [fromUserAction] tells whether the map should zoom to it. */
    fun notifyLevelChanged(level: Level, fromUserAction: Boolean) {
        val mapFragment = fragmentRef.get() ?: return
        mapFragment.advertise { (it as? MapEventsListener)?.mapDidChangeLevel(mapFragment, level, fromUserAction) }
    }

    private fun onCameraMoved() {
        val mapFragment = fragmentRef.get() ?: return
        val zoom = mapFragment.mapBoxMap?.get()?.cameraPosition?.zoom ?: return
        // Plain pans keep the zoom equal and stay silent: at 17.0 a pan reports nothing, and a
        // pinch to 17.5 reports 17.5 once.
        if (zoom != lastZoom) {
            lastZoom = zoom
            mapFragment.advertise { (it as? MapEventsListener)?.mapDidZoom(mapFragment, zoom) }
        }
    }

    /** A tap on a POI of the map's POI layer is a tap on that POI; any other, a tap on the map. */
    private fun onClicked(point: LatLng): Boolean {
        val mapFragment = fragmentRef.get() ?: return false
        val map = mapFragment.mapBoxMap?.get() ?: return false
        // The tap is turned back into a screen point to query the POI layer's rendered features
        // there, and only the first feature is used.
        val feature = map.queryRenderedFeatures(map.projection.toScreenLocation(point), PTRMapFragment.POI_LAYER).firstOrNull()
        // The sid property picks the site and the fid property picks the POI in it. If either is
        // missing or unknown, poi stays null and the tap counts as a map tap.
        val site = feature?.getNumberProperty("sid")?.let { Pointr.getPointr()?.siteManager?.getSite(it.toInt()) }
        val poi = site?.let { Pointr.getPointr()?.poiManager?.getPoiByIdentifier(it, feature.getStringProperty("fid")) }
        if (poi != null) {
            mapFragment.advertise { (it as? MapEventsListener)?.mapDidReceiveTapOnPoi(mapFragment, poi) }
        } else {
            val pointer = LocationFactory.createLocationFromLatLon(GeoPoint(point.latitude, point.longitude))
            // The tap becomes an active location at the tapped coordinates on the fragment's
            // current level, with low heading accuracy.
            val tapped = CalculatedLocation(pointer, point.latitude, point.longitude, mapFragment.level,
                CalculatedLocation.LocationState.ACTIVE, true, CalculatedLocation.HeadingAccuracyClass.LOW)
            mapFragment.advertise { (it as? MapEventsListener)?.mapDidReceiveTap(mapFragment, tapped) }
        }
        // Returning true consumes the click for Mapbox. When the fragment or the map is gone,
        // false lets the click pass on to later listeners.
        return true
    }

    private fun onScrolled() {
        val mapFragment = fragmentRef.get() ?: return
        val map = mapFragment.mapBoxMap?.get() ?: return
        val view = mapFragment.mapView ?: return
        // The view's top-left and bottom-right corners, (0,0) and (1080,1920) for a 1080 by 1920
        // view, are projected to coordinates, and the bounds span those two points.
        val corners = listOf(PointF(0f, 0f), PointF(view.width.toFloat(), view.height.toFloat()))
            .map { map.projection.fromScreenLocation(it) }
        val bounds = PTRMapViewBounds(LatLngBounds.fromLatLngs(corners))
        mapFragment.advertise { (it as? MapEventsListener)?.mapDidScrollTo(mapFragment, bounds) }
        mapFragment.advertise { (it as? TrackingModeEventsListener)?.handleMapScroll() }
    }

    private fun onRotated() {
        val mapFragment = fragmentRef.get() ?: return
        val bearing = mapFragment.mapBoxMap?.get()?.cameraPosition?.bearing ?: return
        mapFragment.advertise { (it as? MapEventsListener)?.mapDidRotate(mapFragment, bearing) }
        mapFragment.advertise { (it as? TrackingModeEventsListener)?.handleMapRotation() }
    }
}
