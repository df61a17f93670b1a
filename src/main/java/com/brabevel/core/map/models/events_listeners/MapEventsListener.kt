/*
 * Every method except the marker tap passes the map fragment that raised the event. None has a
 * default body, so an implementer must handle all of them. A loading failure comes in two forms,
 * as overloads of the same name: an Exception or a PTRError.
 */
package com.brabevel.core.map.models.events_listeners

import com.brabevel.core.geojson.Feature
import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.models.PTRError
import com.brabevel.core.map.models.PTRMapViewBounds
import com.brabevel.core.map.models.PTRMapViewMarker
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.CalculatedLocation

/** The map's events: loading, level and camera changes, taps. */
interface MapEventsListener : PTRListener {
    fun mapDidStartLoading(mapFragment: PTRMapFragment)
    fun mapDidEndLoading(mapFragment: PTRMapFragment)
    fun mapDidFailToLoad(mapFragment: PTRMapFragment, failure: Exception)
    fun mapDidFailToLoad(mapFragment: PTRMapFragment, ptrError: PTRError)
    /**
     * shouldZoomToLevel tells the listener whether the camera is meant to zoom to the new level.
     */
    fun mapDidChangeLevel(mapFragment: PTRMapFragment, level: Level, shouldZoomToLevel: Boolean)
    fun mapDidChangeRegion(mapFragment: PTRMapFragment, animated: Boolean)
    /**
     * Both the old and the new mode are given, so a listener can react to the change between them.
     */
    fun mapDidChangeTrackingMode(mapFragment: PTRMapFragment, previousTrackingMode: MapTrackingMode, newTrackingMode: MapTrackingMode)
    /**
     * The focused site may be null, and the buildings are still passed.
     */
    fun mapDidDetectFocusedSite(mapFragment: PTRMapFragment, site: Site?, buildings: List<Building>)
    fun mapDidDetectVisibleSites(mapFragment: PTRMapFragment, sites: List<Site>, buildings: List<Building>)
    fun mapDidReceiveFling(mapFragment: PTRMapFragment)
    /**
     * The tapped point arrives as a CalculatedLocation, the same type used for the user's
     * position.
     */
    fun mapDidReceiveTap(mapFragment: PTRMapFragment, tappedLocation: CalculatedLocation)
    fun mapDidReceiveTapOnFeature(mapFragment: PTRMapFragment, feature: Feature)
    fun mapDidReceiveTapOnBuilding(mapFragment: PTRMapFragment, building: Building)
    fun mapDidReceiveTapOnMarker(marker: PTRMapViewMarker)
    fun mapDidReceiveTapOnPoi(mapFragment: PTRMapFragment, poi: Poi)
    fun mapDidReceiveTapOnSite(mapFragment: PTRMapFragment, site: Site)
    fun mapDidRotate(mapFragment: PTRMapFragment, rotationalDirection: Double)
    fun mapDidScrollTo(mapFragment: PTRMapFragment, bounds: PTRMapViewBounds)
    fun mapDidUpdateStyle(mapFragment: PTRMapFragment)
    fun mapDidZoom(mapFragment: PTRMapFragment, zoomValue: Double)
}
