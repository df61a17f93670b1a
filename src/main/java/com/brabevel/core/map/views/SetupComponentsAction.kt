/*
 * Shows, hides and wires the map widget's views, event handlers and map workers according to the
 * configuration flags, all in one pass. Each enabled feature shows its view and creates its
 * handler on the fragment only if none is set yet, so running this again keeps existing handlers.
 * Disabled features hide their view. Later checks can hide the AR and tracking mode buttons again
 * after earlier branches set them up. The fragment's pending task operations run last, after the
 * components are in place.
 */
package com.brabevel.core.map.views

import android.view.View
import com.brabevel.ArWorker
import com.brabevel.MapWidgetBinding
import com.brabevel.PathDisplayController
import com.brabevel.TrackingModeWorker
import com.brabevel.core.map.handlers.ArEventsHandler
import com.brabevel.core.map.handlers.LevelSelectorEventsHandler
import com.brabevel.core.map.handlers.PathFindingEventsHandler
import com.brabevel.core.map.handlers.PathUpdatesEventHandler
import com.brabevel.core.map.handlers.PoiDetailsEventsHandler
import com.brabevel.core.map.handlers.RouteSummaryEventsHandler
import com.brabevel.core.map.handlers.TrackingModeEventsHandler
import com.brabevel.core.map.viewmodels.PTRMapWidgetConfiguration
import java.lang.ref.WeakReference

internal class SetupComponentsAction(
    private val configuration: PTRMapWidgetConfiguration,
    private val fragment: PTRMapWidgetFragment,
    private val binding: MapWidgetBinding
) : () -> Unit {
    
    override fun invoke() {
        if (configuration.isMapTrackingModeButtonEnabled) {
            fragment.mapTrackingModeButton = binding.mapTrackingModeButton
            fragment.mapTrackingModeButton?.componentEnabled = true
        } else {
            binding.mapTrackingModeButton.visibility = View.GONE
        }

        if (configuration.isMapTrackingModeHandlerEnabled) {
            fragment.trackingModeEventsHandler = fragment.trackingModeEventsHandler ?: TrackingModeEventsHandler(fragment)
            // Skipped when the map fragment is null, so no tracking mode worker is attached then.
            fragment.mapFragment?.let { mapFragment ->
                mapFragment.trackingModeWorker = TrackingModeWorker(fragment)
            }
        }

        if (configuration.isPoiDetailViewEnabled) {
            binding.poiDetailView.visibility = View.VISIBLE
            binding.poiDetailView.isRouteSummaryEnabled = configuration.isRouteSummaryEnabled

            fragment.poiDetailEventsHandler = fragment.poiDetailEventsHandler ?: PoiDetailsEventsHandler(fragment)

        } else {
            binding.poiDetailView.visibility = View.GONE
        }

        // Created whatever the configuration flags are, unlike the other handlers here.
        fragment.routeSummaryEventsHandler = fragment.routeSummaryEventsHandler ?: RouteSummaryEventsHandler(fragment)

        if (configuration.isPathFindingEnabled) {

            fragment.mapFragment?.let { mapFragment ->
                mapFragment.pathWorker = PathDisplayController(fragment)
            }

            // This runs after the assignment above, so the newly created path worker is the one
            // enabled. With no map fragment, both steps are skipped.
            fragment.mapFragment?.pathWorker?.enable()

            fragment.pathFindingEventsHandler = fragment.pathFindingEventsHandler ?: PathFindingEventsHandler(fragment)

            fragment.pathUpdatesEventsHandler = fragment.pathUpdatesEventsHandler ?: PathUpdatesEventHandler(fragment)

            binding.routeView.visibility = View.VISIBLE
            binding.routeView.binding.routeFooterView.visibility = if (configuration.isRouteFooterViewEnabled) View.VISIBLE else View.GONE
            binding.routeView.binding.routeHeaderView.visibility = if (configuration.isRouteHeaderViewEnabled) View.VISIBLE else View.GONE
            // Views get the advertiser through a WeakReference, so they do not keep it reachable
            // themselves.
            binding.routeView.advertiser = WeakReference(fragment.advertiser)

        } else {
            binding.routeView.visibility = View.GONE
        }

        // The view gets the path finding flag even when the route summary view is hidden below.
        binding.routeSummaryView.updatePathFindingStatus(configuration.isPathFindingEnabled)

        if (configuration.isRouteSummaryEnabled) {
            binding.routeSummaryView.visibility = View.VISIBLE
            binding.routeSummaryView.advertiser = WeakReference(fragment.advertiser)
        } else {
            binding.routeSummaryView.visibility = View.GONE
        }

        // This needs both the flag and AR support on the device. A null pointr or AR controller
        // counts as unsupported, because the comparison with true fails.
        if (configuration.isAugmentingRealityEnabled && fragment.pointr?.getArController()?.isARSupported == true) {

            fragment.mapFragment?.let { mapFragment ->
                mapFragment.arWorker = ArWorker(fragment)
            }

            fragment.mapFragment?.arWorker?.let { arWorker ->
                fragment.pointr?.getArController()?.addListener(arWorker)
            }

            binding.arButton.isEnabled = false

            fragment.arEventsHandler = fragment.arEventsHandler ?: ArEventsHandler()

            // The map fragment is read at click time, so a click does nothing if the map fragment
            // has become null by then.
            binding.arButton.setOnClickListener {
                fragment.mapFragment?.let {
                    fragment.advertise(OpenArAction(it, binding))
                }
            }

        } else {
            binding.arButton.visibility = View.GONE
        }

        // This runs after the AR branch and can hide the button it just set up. For example, with
        // AR enabled and supported but location off, the button still ends up hidden.
        if (!configuration.isPathFindingEnabled ||
            !configuration.isLocationEnabled ||
            !configuration.isPoiDetailViewEnabled
        ) {
            binding.arButton.visibility = View.GONE
        }


        // This overrides the first branch: with location off, the tracking button is hidden even
        // when its own flag enabled it.
        if (!configuration.isLocationEnabled) {
            binding.mapTrackingModeButton.visibility = View.GONE
        }

        if (configuration.isBuildingLevelSelectorEnabled) {
            binding.levelSelectorView.advertiser = WeakReference(fragment.advertiser)

            fragment.levelSelectorEventsHandler = fragment.levelSelectorEventsHandler ?: LevelSelectorEventsHandler(fragment)

        } else {
            binding.levelSelectorView.showLevelSelectorView(false)
        }

        fragment.taskHandler.runPendingOperations()
    }
}
