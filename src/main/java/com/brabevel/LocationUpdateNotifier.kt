/*
 * Per-listener action that hands one computed location to location-update listeners and skips any
 * other listener type.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.LocationUpdatesEventsListener
import com.brabevel.core.positioning.model.CalculatedLocation

internal class LocationUpdateNotifier(private val location: CalculatedLocation) : (PTRListener) -> Unit {
  override fun invoke(listener: PTRListener) {
    if (listener is LocationUpdatesEventsListener) {
      listener.handleLocationUpdate(location)
    }
  }
}
