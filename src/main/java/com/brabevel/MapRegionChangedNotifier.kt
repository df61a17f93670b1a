/*
 * Function object that, applied to a listener, reports whether the map is in a region through
 * mapDidChangeRegion. It does nothing for listeners that are not MapEventsListener.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

internal class MapRegionChangedNotifier(
    private val fragment: PTRMapFragment,
    private val inRegion: Boolean) : (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        (listener as? MapEventsListener)?.mapDidChangeRegion(fragment, inRegion)
    }
}
