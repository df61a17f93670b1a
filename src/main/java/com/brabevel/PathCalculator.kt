/*
 * Runs path calculation or a path-session start for a single POI on a background thread and
 * reports the outcome through an optional completion. Both entry points share one single-thread
 * executor and one future, so starting either cancels whatever was submitted before, and tasks
 * never run concurrently. A failure builds a PTRError whose retry action restarts the same
 * request, notifies the widget's MapWidgetEventsListener listeners and then calls the completion;
 * only path calculation also sends a get-directions analytics event. Completions run on the
 * executor thread.
 */
package com.brabevel

import com.brabevel.core.analytics.notifyGetDirectionsEvent
import com.brabevel.core.management.Pointr
import com.brabevel.core.map.models.PTRError
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.pathfinding.PTRPathFailure
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.map.models.events_listeners.MapWidgetEventsListener
import java.util.concurrent.Executors
import java.util.concurrent.Future

class PathCalculator {

    private val executor = Executors.newSingleThreadExecutor()
    private var pathCalculationFuture: Future<*>? = null
    /**
     * Set by cancelPathCalculationFuture and cleared whenever a new calculation starts; this class
     * only exposes it through isCalculationCanceled.
     */
    private var calculationHasBeenCanceled = false

    fun cancelPathCalculationFuture() {
        calculationHasBeenCanceled = true
        // A task not yet started never runs; a running one is interrupted, which stops it only if
        // it reacts to the interruption.
        pathCalculationFuture?.cancel(true)
    }

    fun isCalculationCanceled(): Boolean {
        return calculationHasBeenCanceled
    }

    internal fun startPathSession(
        mapWidget: PTRMapWidgetFragment,
        poi: Poi,
        completion: ((ptrError: PTRError?, pathSession: PathSession?) -> Unit)?,
    ) {
        // Cleared before submitting so that a cancel from an earlier request does not mark this
        // new one as canceled.
        calculationHasBeenCanceled = false
        pathCalculationFuture?.cancel(true)
        pathCalculationFuture = executor.submit {
            startPathSessionFromApi(poi, mapWidget, completion)
        }
    }

    fun calculatePath(
        mapWidget: PTRMapWidgetFragment,
        poi: Poi,
        completion: ((ptrError: PTRError?, ptrPath: Path?) -> Unit)?,
    ) {
        calculationHasBeenCanceled = false
        pathCalculationFuture?.cancel(true)
        pathCalculationFuture = executor.submit {
            findPathFromApi(poi, mapWidget, completion)
        }
    }

    private fun startPathSessionFromApi(
        poi: Poi,
        ptrMapWidget: PTRMapWidgetFragment,
        completion: ((ptrError: PTRError?, pathSession: PathSession?) -> Unit)?,
    ) {
        // With no site on the POI location, the task ends without calling the completion or
        // notifying listeners.
        val site = poi.location.site ?: return
        ptrMapWidget.ptrMapWidgetDataManager.loadSiteIfNotLoaded(site)

        val pathSession = Pointr.getPointr()?.pathManager?.startPathSession(listOf(poi))

        if (pathSession != null) {
            completion?.invoke(null, pathSession)
            return
        }

        val failReason = PTRPathFailure.getPTRPathFailure(poi)

        val ptrError = PTRError.getPTRErrorFromPTRPathFailure(failReason)
        // The retry goes through startPathSession again, so it cancels any pending work and
        // resubmits on the executor.
        ptrError.retryAction = { startPathSession(ptrMapWidget, poi, completion) }
        ptrMapWidget.advertise { ptrMapWidgetListener ->
            if (ptrMapWidgetListener is MapWidgetEventsListener) {
                ptrMapWidgetListener.onFailure(ptrError)
            }
        }

        completion?.invoke(ptrError, null)
    }

    private fun findPathFromApi(
        poi: Poi,
        ptrMapWidget: PTRMapWidgetFragment,
        completion: ((ptrError: PTRError?, ptrPath: Path?) -> Unit)?,
    ) {
        val site = poi.location.site ?: return

        ptrMapWidget.ptrMapWidgetDataManager.loadSiteIfNotLoaded(site)
        val path = Pointr.getPointr()?.pathManager?.calculatePath(listOf(poi))

        if (path != null) {
            val userLocation = ptrMapWidget.mapFragment?.locationWorker?.currentLocation
            // On success the analytics event carries a null error; on failure it carries the
            // failure type.
            notifyGetDirectionsEvent(null, userLocation, poi, path)
            completion?.invoke(null, path)
            return
        }

        val failReason = PTRPathFailure.getPTRPathFailure(poi)

        val userLocation = ptrMapWidget.mapFragment?.locationWorker?.currentLocation
        // The failure type is reported even when no current user location is available, in which
        // case null is passed.
        notifyGetDirectionsEvent(failReason.type, userLocation, poi, null)

        val ptrError = PTRError.getPTRErrorFromPTRPathFailure(failReason)
        ptrError.retryAction = { calculatePath(ptrMapWidget, poi, completion) }
        ptrMapWidget.advertise { ptrMapWidgetListener ->
            if (ptrMapWidgetListener is MapWidgetEventsListener) {
                ptrMapWidgetListener.onFailure(ptrError)
            }
        }

        completion?.invoke(ptrError, null)
    }
}
