/*
 * Lets the details sheet send its view actions and button taps to every registered listener
 * without checking types itself; for other kinds of listener each call is a no-op.
 */
package com.brabevel.core.map.views.poi

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.PoiDetailButton
import com.brabevel.core.map.models.PoiDetailViewAction
import com.brabevel.core.map.models.events_listeners.PoiDetailEventsListener

/** The sheet's events reach only the PoiDetailEventsListener among the widget's listeners. */
internal fun PTRListener.onPoiDetailViewAction(view: PoiDetailsView, action: PoiDetailViewAction) {
    (this as? PoiDetailEventsListener)?.onPoiDetailViewAction(view, action)
}

internal fun PTRListener.onPoiDetailButtonSelected(view: PoiDetailsView, button: PoiDetailButton) {
    (this as? PoiDetailEventsListener)?.onPoiDetailButtonSelected(view, button)
}
