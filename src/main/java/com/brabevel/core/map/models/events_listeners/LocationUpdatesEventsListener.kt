/*
 * All three must be implemented. Only the location update carries data, and the level and
 * tracking-mode changes take no arguments.
 */
package com.brabevel.core.map.models.events_listeners

import com.brabevel.core.management.PTRListener
import com.brabevel.core.positioning.model.CalculatedLocation

/** The user's position and what the map does with it: a new position, a level or tracking-mode change. */
interface LocationUpdatesEventsListener : PTRListener {
    fun handleLocationUpdate(userLocation: CalculatedLocation)

    fun handleMapLevelChange()

    fun handleMapTrackingModeChange()
}
