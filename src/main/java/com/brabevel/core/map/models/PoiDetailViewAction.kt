/*
 * PoiDetailsEventsHandler hides the sheet for every action, then acts on it.
 */
package com.brabevel.core.map.models

/** What the user asked of the POI details sheet. */
enum class PoiDetailViewAction {
    Dismiss,
    Navigate,
    NavigateWithoutRouteSummary
}
