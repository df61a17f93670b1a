/*
 * Acts as a callback run once per listener. It tells only those listeners that are
 * MapEventsListener that the given map fragment has started loading, and skips all others.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

class MapLoadingStartAction(private val mapFragment: PTRMapFragment) : (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        if (listener is MapEventsListener) {
            listener.mapDidStartLoading(mapFragment)
        }
    }
}
