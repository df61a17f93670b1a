/*
 * Neither method has a default body.
 */
package com.brabevel.core.map.models.events_listeners

import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.PoiDetailButton
import com.brabevel.core.map.models.PoiDetailViewAction
import com.brabevel.core.map.views.poi.PoiDetailsView
import com.brabevel.core.poi.models.Poi

/** Events of the POI details sheet. Both arrive off the main thread. */
interface PoiDetailEventsListener : PTRListener {
    /** poi is the POI that the sheet shows, unless the caller names one. */
    fun onPoiDetailViewAction(view: PoiDetailsView, action: PoiDetailViewAction, poi: Poi? = view.poiDetailsModel?.poi)

    /**
     * The button carries the link that PoiDetailsEventsHandler opens.
     */
    fun onPoiDetailButtonSelected(view: PoiDetailsView, button: PoiDetailButton)
}
