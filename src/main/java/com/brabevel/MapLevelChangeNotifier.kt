/*
 * Per-listener action that signals a map level change to location-update listeners and ignores all
 * others.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.LocationUpdatesEventsListener

internal class MapLevelChangeNotifier : (PTRListener) -> Unit {
  override fun invoke(listener: PTRListener) {
    if (listener is LocationUpdatesEventsListener) listener.handleMapLevelChange()
  }
}
