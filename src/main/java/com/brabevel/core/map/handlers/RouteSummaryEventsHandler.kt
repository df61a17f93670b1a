/*
 * One PathCalculator serves the handler for its whole life. Showing a summary asks it for the
 * route, closing cancels that calculation, and starting asks it for a session. Results come back
 * through callbacks, so views are touched on the UI thread through the fragment's executor. The
 * shown callback writes the path only if the view still shows the same POI.
 */
package com.brabevel.core.map.handlers

import com.brabevel.PathCalculator
import com.brabevel.PoiActionRunnable
import com.brabevel.core.map.models.events_listeners.RouteSummaryEventsListener
import com.brabevel.core.map.views.PTRMapAnimationType
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.views.route.RouteSummaryView
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.poi.models.Poi
import java.lang.ref.WeakReference

/**
 * The route summary of a POI: its route is calculated when it is shown, and its start button starts
 * the path session to the POI, which the map then shows; closing it brings the search sheet back. A
 * failure reaches the widget's MapWidgetEventsListener through the path calculator.
 */
class RouteSummaryEventsHandler(fragment: PTRMapWidgetFragment) : RouteSummaryEventsListener {
    private val fragmentRef = WeakReference(fragment)
    internal val pathCalculator = PathCalculator()

    override fun onRouteSummaryShown(view: RouteSummaryView, poi: Poi) {
        val fragment = fragmentRef.get() ?: return
        // PoiActionRunnable is built and then invoked at once with (). A result that is not a Path
        // sets null. The view.poi check drops a route that arrives after another POI was shown.
        PoiActionRunnable(poi, fragment, pathCalculator) { _, path ->
            fragment.executor.runOnUiThread { if (view.poi == poi) view.setPath(path as? Path) }
        }()
    }

    override fun onRouteSummaryStartClicked(view: RouteSummaryView, poi: Poi) = startNavigation(poi)

    override fun onRouteSummaryClosed(view: RouteSummaryView, poi: Poi) {
        // Cancels the calculation begun when the summary was shown, so a late route does not
        // arrive after closing.
        pathCalculator.cancelPathCalculationFuture()
        fragmentRef.get()?.searchFragment?.show()
    }

    /** Starts the path session to [poi] and shows it, with the POI highlighted. */
    fun startNavigation(poi: Poi) {
        val fragment = fragmentRef.get() ?: return
        pathCalculator.startPathSession(fragment, poi) { _, session ->
            session?.let {
                fragment.executor.runOnUiThread { fragment.mapFragment?.highlightPoi(poi) }
                // Called straight from the calculator's callback, not through the executor as the
                // highlight above is.
                fragment.showPathFindingInternal(it, PTRMapAnimationType.standard) {}
            }
        }
    }
}
