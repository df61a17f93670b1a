/*
 * The search sheet's requests for a POI: SearchEventsHandler shows its details, starts the route,
 * or highlights and focuses it.
 */
package com.brabevel.core.map.models

enum class PTRSearchAction {
    ShowPoiDetail,
    NavigateToPoi,
    FocusOnPoiTilted
}
