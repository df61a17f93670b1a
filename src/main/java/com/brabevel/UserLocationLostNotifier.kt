/*
 * Single stateless instance that calls handleUserLocationLost on TrackingModeEventsListener
 * listeners and ignores all others.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.TrackingModeEventsListener

internal object UserLocationLostNotifier : (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        (listener as? TrackingModeEventsListener)?.handleUserLocationLost()
    }
}
