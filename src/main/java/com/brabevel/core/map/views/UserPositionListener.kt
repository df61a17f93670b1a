/*
 * Keeps the map widget in step with the position manager. Each calculated location is drawn on the
 * map, and the first one after start or after a loss also advertises UserLocationDetectedNotifier.
 * A loss clears the location worker and the drawn position and advertises
 * UserLocationLostNotifier. The widget is held weakly, so events that arrive after it has been
 * collected are ignored.
 */
package com.brabevel.core.map.views

import com.brabevel.UserLocationDetectedNotifier
import com.brabevel.UserLocationLostNotifier
import com.brabevel.core.management.PositionManager
import com.brabevel.core.management.models.Level
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.PositioningTypes
import java.lang.ref.WeakReference

/**
 * The user on the map: the position shown on its level, and the tracking mode told when the
 * user's position is found and when it is lost.
 */
internal class UserPositionListener(widget: PTRMapWidgetFragment) : PositionManager.Listener {
    private val widgetRef = WeakReference(widget)
    /**
     * Makes the detected notice fire once per unbroken run of positions; only a loss resets it.
     */
    private var located = false

    override fun onPositionManagerCalculatedLocation(location: CalculatedLocation) {
        val widget = widgetRef.get() ?: return
        widget.mapFragment?.showUserLocation(location)
        if (!located) {
            located = true
            widget.advertise(UserLocationDetectedNotifier(location.isGeoValid))
        }
    }

    override fun onPositionManagerPositionIsLost() {
        val widget = widgetRef.get() ?: return
        located = false
        widget.mapFragment?.locationWorker?.updateLocation(null)
        widget.mapFragment?.showUserLocation(null)
        widget.advertise(UserLocationLostNotifier)
    }

    override fun onPositionManagerPositionIsFading() {}

    override fun onPositionManagerDetectedPositionLevelChange(level: Level) {}

    override fun onPositionManagerPositioningServiceStateChangedTo(state: PositioningTypes.PositioningServiceState?) {}
}
