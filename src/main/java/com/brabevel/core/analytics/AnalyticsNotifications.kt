/*
 * Top-level helpers that forward analytics events to the analytics manager of the current shared
 * instance. When there is no instance, or it has no analytics manager, the safe-call chain makes
 * each call do nothing.
 */
package com.brabevel.core.analytics

import com.brabevel.core.management.Pointr
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.LocationAware

/** Records that an SDK call was made. */
fun notifySDKUse() {
    Pointr.getPointr()?.analyticsManager?.addSDKUseEvent()
}

fun notifyPathSessionFailedToInitialise(failureReason: String, sourceLocation: LocationAware?, destination: LocationAware) {
    Pointr.getPointr()?.analyticsManager?.addPathSessionFailedToInitialise(failureReason, sourceLocation, destination)
}

/**
 * The arguments are passed as given, so a null error or path reaches the manager unchanged.
 */
fun notifyGetDirectionsEvent(error: String?, userLocation: CalculatedLocation?, poi: Poi, path: Path?) {
    Pointr.getPointr()?.analyticsManager?.addGetDirectionsEvent(error, userLocation, poi, path)
}
