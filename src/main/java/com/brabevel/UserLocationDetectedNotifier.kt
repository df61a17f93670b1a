/*
 * Passes the location-available flag to handleUserLocationDetected on each
 * TrackingModeEventsListener it is applied to, skipping other listeners.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.TrackingModeEventsListener

internal class UserLocationDetectedNotifier(private val available: Boolean) : (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        (listener as? TrackingModeEventsListener)?.handleUserLocationDetected(available)
    }
}
