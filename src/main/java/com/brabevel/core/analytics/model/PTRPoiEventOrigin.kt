/*
 * Each origin has a fixed integer type, 0 to 3 in declaration order.
 */
package com.brabevel.core.analytics.model

/** Where a POI interaction started. */
enum class PTRPoiEventOrigin(val type: Int) {
    Unknown(0),
    MapClick(1),
    Categories(2),
    Search(3)
}
