/*
 * Tracks the current and previous computed positions for a map widget fragment. It broadcasts
 * location, level and tracking-mode changes through the fragment's advertise method. The fragment
 * is held weakly, so once it is collected every notification is dropped. Position manager
 * callbacks feed updateLocation.
 */
package com.brabevel

import com.brabevel.core.management.PositionManager
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.PositioningTypes

import java.lang.ref.WeakReference

class MapPositionTracker(fragment: PTRMapWidgetFragment) : PositionManager.Listener {
  private val fragmentRef: WeakReference<PTRMapWidgetFragment?> = WeakReference(fragment)

  var previousLocation: CalculatedLocation? = null
    private set

  var currentLocation: CalculatedLocation? = null
    private set

  fun notifyMapLevelChange() {
    fragmentRef.get()?.advertise(MapLevelChangeNotifier())
  }

  fun notifyMapTrackingModeChange() {
    fragmentRef.get()?.advertise(MapTrackingModeChangeNotifier())
  }

  override fun onPositionManagerCalculatedLocation(calculatedLocation: CalculatedLocation) {
    updateLocation(calculatedLocation)
  }

  fun updateLocation(newLocation: CalculatedLocation?) {
    // An invalid fix clears both slots instead of shifting them, so the next valid fix starts with
    // no previous location.
    if (newLocation != null && !newLocation.isGeoValid) {
      previousLocation = null
      currentLocation = null
    } else {
      previousLocation = currentLocation
      currentLocation = newLocation
    }

    // Listeners are notified even for a location that is not geo-valid; only null skips
    // notification.
    newLocation?.let { location ->
      fragmentRef.get()?.advertise(LocationUpdateNotifier(location))
    }
  }

  /**
   * Level change, fading, loss and service-state callbacks are accepted and ignored.
   */
  override fun onPositionManagerDetectedPositionLevelChange(level: Level) {}
  override fun onPositionManagerPositionIsFading() {}
  override fun onPositionManagerPositionIsLost() {}

  override fun onPositionManagerPositioningServiceStateChangedTo(newState: PositioningTypes.PositioningServiceState?) {}
}
