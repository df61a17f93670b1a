/*
 * All methods have empty default bodies. The POI event comes in two forms, with and without an
 * origin, and SearchEventsHandler overrides only the one without.
 */
package com.brabevel.core.map.models.events_listeners

import com.brabevel.core.analytics.model.PTRPoiEventOrigin
import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRSearchAction
import com.brabevel.core.map.models.PTRSearchLayoutState
import com.brabevel.core.map.models.PoiDetailsModel
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.poi.models.PoiCategory

/** Events of the search sheet: its results, categories, carousel and layout. */
interface SearchEventsListener : PTRListener {
    fun onSearchEventForPoiWithOrigin(action: PTRSearchAction, poiDetailsModel: PoiDetailsModel, origin: PTRPoiEventOrigin) {}

    fun onSearchEventForPoi(action: PTRSearchAction, poiDetailsModel: PoiDetailsModel) {}

    /** A POI (or a group, through its first POI) of the results list was tapped. */
    fun onSearchItemClicked(poi: Poi) {}

    /**
     * A category was chosen in the categories grid.
     */
    fun onCategorySelected(category: PoiCategory) {}

    /**
     * Called with the layout the sheet has switched to.
     */
    fun onSearchStateChanged(state: PTRSearchLayoutState) {}

    /** The first results of the site have reached the list. */
    fun onInitialSearchItemsDisplayed(site: Site) {}
}
