/*
 * A callback that, given a listener, reports a map load failure carrying a new Exception built
 * from the stored message.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

internal class MapLoadFailureNotifier(
    private val mapFragment: PTRMapFragment,
    private val message: String
) : (PTRListener) -> Unit {
    /**
     * Listeners that do not handle map events are ignored.
     */
    override fun invoke(listener: PTRListener) {
        (listener as? MapEventsListener)?.mapDidFailToLoad(mapFragment, Exception(message))
    }
}
