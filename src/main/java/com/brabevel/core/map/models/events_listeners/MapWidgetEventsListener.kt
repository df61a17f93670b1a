/*
 * Both methods have empty default bodies, so a listener overrides only what it needs. A route
 * summary failure reaches onFailure through the path calculator.
 */
package com.brabevel.core.map.models.events_listeners

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.PtrDataLoadState
import com.brabevel.core.map.models.PTRError

/** The map widget's own events: the state of the displayed content, and failures. */
interface MapWidgetEventsListener : PTRListener {
    fun onMapLoadStateUpdate(state: PtrDataLoadState) {}

    fun onFailure(error: PTRError) {}
}
