/*
 * Sends a load-state update to one listener per call, as a function that can be applied across a
 * listener collection. Listeners that are not MapWidgetEventsListener are ignored. isLoading true
 * maps to UPDATING, and false or null maps to PREPARING.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.PtrDataLoadState
import com.brabevel.core.map.models.events_listeners.MapWidgetEventsListener

/**
 * Notify [MapWidgetEventsListener] subscribers of [PtrDataLoadState] changes
 */
internal class MapLoadStateNotifier(private val isLoading: Boolean?) : (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        (listener as? MapWidgetEventsListener)?.onMapLoadStateUpdate(
            if (isLoading == true) PtrDataLoadState.UPDATING else PtrDataLoadState.PREPARING
        )
    }
}
