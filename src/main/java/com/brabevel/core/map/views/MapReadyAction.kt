/*
 * Callable task that makes the map view reached through the widget focusable and clickable, then
 * resumes the map fragment's events worker.
 */
package com.brabevel.core.map.views

internal class MapReadyAction(private val widget: PTRMapWidgetFragment,
                              private val mapFragment: PTRMapFragment): () -> Unit {

    override operator fun invoke() {

        widget.mapFragment?.mapView?.isFocusable = true
        widget.mapFragment?.mapView?.isClickable = true

        mapFragment.mapEventsWorker?.resume()
    }
}
