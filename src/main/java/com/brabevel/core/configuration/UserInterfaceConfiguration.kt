/*
 * Plain mutable settings of the map widget, with their defaults. GlobalConfiguration.apply does
 * not reach them, so they change only when these properties are set.
 */
package com.brabevel.core.configuration

/** Settings of the map widget. */
class UserInterfaceConfiguration {
    /** 1 metric, 2 imperial, anything else follows the device's locale. */
    var distanceUnit: Int = 0
    var pathDirectionThresholdInMeters: Float = 5f
    var enableDynamicMinimumZoomLevel: Boolean = true
    var isSearchCategoriesEnabled: Boolean = true
    /**
     * The data timeouts count whole seconds, one for each kind of data: location, path, site and
     * POI.
     */
    var mapWidgetLocationDataTimeoutInSeconds: Long = 20
    var mapWidgetPathDataTimeoutInSeconds: Long = 30
    var mapWidgetSiteDataTimeoutInSeconds: Long = 60
    var mapWidgetPoiDataTimeoutInSeconds: Long = 30
    /** The route on the map: its line width (dp) and colour (#RRGGBB). */
    var pathWidth: Float = 6f
    var pathColor: String = "#1565C0"
}
