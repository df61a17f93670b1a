/*
 * Per-listener action that forwards a tracking-mode change to location-update listeners and skips
 * every other listener.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.LocationUpdatesEventsListener

internal class MapTrackingModeChangeNotifier : (PTRListener) -> Unit {
  override fun invoke(listener: PTRListener) {
    if (listener is LocationUpdatesEventsListener) {
      listener.handleMapTrackingModeChange()
    }
  }
}
