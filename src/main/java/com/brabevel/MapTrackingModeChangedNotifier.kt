/*
 * Holds the previous and new tracking modes and passes both, in that order, to
 * mapDidChangeTrackingMode for each MapEventsListener it is applied to. Other listener types are
 * ignored.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

internal class MapTrackingModeChangedNotifier(
    private val fragment: PTRMapFragment,
    private val oldMode: MapTrackingMode,
    private val newMode: MapTrackingMode) : (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        (listener as? MapEventsListener)?.mapDidChangeTrackingMode(fragment, oldMode, newMode)
    }
}
