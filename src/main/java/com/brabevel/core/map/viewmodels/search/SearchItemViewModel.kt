/*
 * A closed hierarchy, so list code can switch exhaustively between single POIs and groups. Both
 * share the name and the expanded flag of the base.
 */
package com.brabevel.core.map.viewmodels.search

import com.brabevel.core.poi.models.Poi

/**
 * A row of the search results: one POI, or a group of POIs that share a name. distanceInMeters is
 * the walking distance (to the nearest POI of a group), null without a valid user location.
 */
sealed class SearchItemViewModel(val name: String) {
    /** Follows the list: the adapter sets it as the group expands and collapses. */
    var isExpanded = false

    class PoiGroupViewModel(
        name: String,
        val description: String,
        val childPois: List<Poi>,
        val distanceInMeters: Int?
    ) : SearchItemViewModel(name)

    /**
     * A null poi lists with an empty name.
     */
    class PoiViewModel(val poi: Poi?, val distanceInMeters: Int?) : SearchItemViewModel(poi?.name ?: "")
}
