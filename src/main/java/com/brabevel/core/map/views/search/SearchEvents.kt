/*
 * Extension functions that forward search-sheet events to a widget listener. Each one casts the
 * PTRListener and calls the matching SearchEventsListener method, so listeners of other kinds get
 * nothing and callers can pass every listener without checking.
 */
package com.brabevel.core.map.views.search

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRSearchLayoutState
import com.brabevel.core.map.models.events_listeners.SearchEventsListener
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.poi.models.PoiCategory

/** The sheet's events reach only the SearchEventsListener among the widget's listeners. */
internal fun PTRListener.onSearchItemClicked(poi: Poi) {
    (this as? SearchEventsListener)?.onSearchItemClicked(poi)
}

internal fun PTRListener.onCategorySelected(category: PoiCategory) {
    (this as? SearchEventsListener)?.onCategorySelected(category)
}

/**
 * State changes reach listeners through the same cast as taps.
 */
internal fun PTRListener.onSearchStateChanged(state: PTRSearchLayoutState) {
    (this as? SearchEventsListener)?.onSearchStateChanged(state)
}

internal fun PTRListener.onInitialSearchItemsDisplayed(site: Site) {
    (this as? SearchEventsListener)?.onInitialSearchItemsDisplayed(site)
}
