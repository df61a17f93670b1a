/*
 * Serves as an advertise action: it is called once per registered listener and hands the map
 * fragment and the AR button only to listeners that are ArEventsListeners, skipping the rest.
 */
package com.brabevel.core.map.views

import com.brabevel.MapWidgetBinding
import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.events_listeners.ArEventsListener

/** The AR button was clicked: the event for the widget's ArEventsListener. */
internal class OpenArAction(private val mapFragment: PTRMapFragment, private val binding: MapWidgetBinding) :
    (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        (listener as? ArEventsListener)?.onArButtonClicked(mapFragment, binding.arButton)
    }
}
