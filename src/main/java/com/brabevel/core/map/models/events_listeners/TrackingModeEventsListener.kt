/*
 * Lists the events an implementation reacts to by changing the map's tracking mode, from button
 * clicks and map gestures to path sessions and location updates. Every method but the button-state
 * one is abstract, so each implementer must handle all of them. Reacting to button state changes
 * is optional, through the empty default.
 */
package com.brabevel.core.map.models.events_listeners

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.views.tracking_mode.PTRMapTrackingModeButton

/**
 * What changes the tracking mode: the button, the user's gestures on the map, a highlighted POI, path
 * sessions, the user's position found or lost.
 */
interface TrackingModeEventsListener : PTRListener {
    fun onClick()

    fun handleMapRotation()

    fun handleMapScroll()

    fun handleLevelChange()

    fun handlePoiHighlighted()

    fun handlePathFindingStarted()

    fun handlePathFindingCancelled()

    fun handlePathFindingStopped()

    fun handleUserLocationDetected(isValidLocation: Boolean)

    fun handleUserLocationLost()

    /** The button is to show [newState] instead of [previousState]. */
    fun onMapTrackingModeButtonStateChanged(button: PTRMapTrackingModeButton, previousState: MapTrackingMode, newState: MapTrackingMode) {}
}
