/*
 * Applied to each listener in turn. Listeners that aren't map-widget listeners are skipped
 * silently, so one action can go to a mixed list.
 */
package com.brabevel.core.map.handlers

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.PTRError
import com.brabevel.core.map.models.events_listeners.MapWidgetEventsListener

/** Hands a map loading failure to the widget's listeners. */
internal class FailToLoadAction(private val ptrError: PTRError) : (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        (listener as? MapWidgetEventsListener)?.onFailure(ptrError)
    }
}
