/*
 * Each action has a fixed integer type: 0 for Selected, 1 for Details.
 */
package com.brabevel.core.analytics.model

/** What the user did with a POI. */
enum class PTRPoiInteractionEventAction(val type: Int) {
    Selected(0),
    Details(1)
}
