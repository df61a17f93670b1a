/*
 * Each event is forwarded to the widget fragment while that fragment still exists. Showing details
 * and starting the route go straight to the fragment, and only the focus case hops to the UI
 * thread itself. A clicked result and a category card's details differ only in the origin passed
 * along.
 */
package com.brabevel.core.map.handlers

import com.brabevel.CameraManager
import com.brabevel.core.analytics.model.PTRPoiEventOrigin
import com.brabevel.core.map.models.PTRSearchAction
import com.brabevel.core.map.models.PoiDetailsModel
import com.brabevel.core.map.models.events_listeners.SearchEventsListener
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.poi.models.Poi
import java.lang.ref.WeakReference

/**
 * Acts on the search sheet's events: a result or a card's details open the POI's details, "take me
 * there" starts the route, a card brought into view is highlighted and focused.
 */
open class SearchEventsHandler(fragment: PTRMapWidgetFragment) : SearchEventsListener {
    private val fragmentRef = WeakReference(fragment)

    override fun onSearchItemClicked(poi: Poi) {
        fragmentRef.get()?.onPoiClicked(poi, true, PTRPoiEventOrigin.Search)
    }

    override fun onSearchEventForPoi(action: PTRSearchAction, poiDetailsModel: PoiDetailsModel) {
        val fragment = fragmentRef.get() ?: return
        val poi = poiDetailsModel.poi
        when (action) {
            PTRSearchAction.ShowPoiDetail -> fragment.onPoiClicked(poi, true, PTRPoiEventOrigin.Categories)
            PTRSearchAction.NavigateToPoi -> fragment.showPathFinding(poi)
            PTRSearchAction.FocusOnPoiTilted -> fragment.executor.runOnUiThread {
                fragment.mapFragment?.highlightPoi(poi)
                // A POI without a geo point is highlighted, but the camera does not move. The
                // completion callback does nothing.
                poi.location.geoPoint?.let { CameraManager.easeToLocation(it, null) {} }
            }
        }
    }
}
