/*
 * Wraps the map widget layout: inflate creates it, and the constructor then looks up every child
 * view at once.
 */
package com.brabevel

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.brabevel.core.R
import com.brabevel.core.map.views.level_selector.LevelSelectorView
import com.brabevel.core.map.views.poi.PoiDetailsView
import com.brabevel.core.map.views.route.RouteSummaryView
import com.brabevel.core.map.views.route.RouteView
import com.brabevel.core.map.views.tracking_mode.PTRMapTrackingModeButton

/** The views of layout/map_widget.xml. Some views go by two names in the code: both are here. */
class MapWidgetBinding private constructor(val root: CoordinatorLayout) {
    /**
     * Every lookup runs during construction, so a missing id makes inflate throw
     * IllegalArgumentException rather than failing on first use.
     */
    val mapContainer: FrameLayout = root.requireViewById<FrameLayout>(R.id.map_container)
    val levelSelectorView: LevelSelectorView = root.requireViewById<LevelSelectorView>(R.id.level_selector_view)
    /**
     * A getter that returns the same view as levelSelectorView; it does not do a second lookup.
     */
    val levelSelector: LevelSelectorView get() = levelSelectorView
    val mapTrackingModeButton: PTRMapTrackingModeButton = root.requireViewById<PTRMapTrackingModeButton>(R.id.map_tracking_mode_button)
    val arButton: ImageButton = root.requireViewById<ImageButton>(R.id.ar_button)
    val exitButton: TextView = root.requireViewById<TextView>(R.id.exit_button)
    val routeView: RouteView = root.requireViewById<RouteView>(R.id.route_view)
    val routeSummaryView: RouteSummaryView = root.requireViewById<RouteSummaryView>(R.id.route_summary_view)
    val searchContainer: CoordinatorLayout = root.requireViewById<CoordinatorLayout>(R.id.search_container)
    val customToastContainer: android.view.View = root.requireViewById<android.view.View>(R.id.custom_toast_container)
    val trackingModeToastText: TextView = root.requireViewById<TextView>(R.id.tracking_mode_toast_text)
    val poiDetailView: PoiDetailsView = root.requireViewById<PoiDetailsView>(R.id.poi_detail_view)
    /**
     * The same instance as poiDetailView, under the second name.
     */
    val poiDetailsView: PoiDetailsView get() = poiDetailView

    companion object {
        /**
         * The cast needs a CoordinatorLayout. With attachToParent true, LayoutInflater returns
         * parent, so parent itself must then be one.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MapWidgetBinding =
            MapWidgetBinding(inflater.inflate(R.layout.map_widget, parent, attachToParent) as CoordinatorLayout)
    }
}
