/*
 * A listener action that the widget advertises when a map tap cancels the poi selection. It tells
 * poi detail listeners to dismiss the details view for the highlighted poi.
 */
package com.brabevel.core.map.handlers

import com.brabevel.MapWidgetBinding
import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.PoiDetailViewAction
import com.brabevel.core.map.models.events_listeners.PoiDetailEventsListener
import com.brabevel.core.poi.models.Poi

internal class PoiSelectionCancelAction(
        private val mapWidgetBinding: MapWidgetBinding,
        private val poi: Poi
) :
        (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        // Listeners of other types are skipped.
        if (listener is PoiDetailEventsListener) {
            listener.onPoiDetailViewAction(mapWidgetBinding.poiDetailsView, PoiDetailViewAction.Dismiss, poi)
        }
    }
}
