/*
 * Runs the path-finding flow. ShowPathFindingSiteAction asks the data manager for a path to the
 * POI and hands the resulting session or error, with the POI and site, to a session callback. That
 * callback gets two ref boxes: one holds this same action as its retry, so a retry starts the
 * whole request again, and the other holds a ShowPathFindingPoiAction as its dismiss. The dismiss
 * highlights the POI and shows its level on the UI thread. Failures are reported as
 * PTRError.NoPath.
 */
package com.brabevel.core.map.views

import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRError
import com.brabevel.core.poi.models.Poi
import kotlin.jvm.internal.Ref

// The actions of the widget's show-path-finding flow: the flow itself (also its retry), its dismiss
// and its completion.

/**
 * The path session from the user to the POI, then the session callback: the POI highlighted and the
 * session shown, or the failure with this action as its retry.
 */
internal class ShowPathFindingSiteAction(
    private val fragment: PTRMapWidgetFragment,
    private val site: Site?,
    private val poi: Poi?,
    private val type: PTRMapAnimationType,
    private val completion: ((String?) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        val retryRef = Ref.ObjectRef<() -> Unit>().apply { element = this@ShowPathFindingSiteAction }
        val dismissRef = Ref.ObjectRef<() -> Unit>().apply { element = ShowPathFindingPoiAction(fragment, poi, type, completion) }
        val callback = ShowPathFindingSessionCallback(type, fragment, completion, retryRef, dismissRef)
        // poi must be non-null here or the request throws; the lambda captures poi and site so the
        // callback receives them together with the request's result.
        fragment.ptrMapWidgetDataManager.loadPathToLocation(poi!!) { session, error -> callback(session, poi, site, error) }
    }
}

/** A dismissed failure leaves the POI shown, without a route (the completion has had the failure). */
internal class ShowPathFindingPoiAction(
    private val fragment: PTRMapWidgetFragment,
    private val poi: Poi?,
    private val type: PTRMapAnimationType,
    @Suppress("UNUSED_PARAMETER") completion: ((String?) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        // With no POI, dismissing does nothing.
        val poi = poi ?: return
        fragment.executor.runOnUiThread {
            fragment.mapFragment?.highlightPoi(poi)
            fragment.mapDataWorker?.showLevel(poi.location.level, animationType = type)
        }
    }
}

internal fun ShowPathFindingCompletion(completion: ((String?) -> Unit)?, fragment: PTRMapWidgetFragment,
                                       retryRef: Ref.ObjectRef<() -> Unit>, dismissRef: Ref.ObjectRef<() -> Unit>) =
    ShowCompletion.withMessage(PTRError.NoPath, completion ?: ShowPathFindingNoOpCallback.instance, fragment, retryRef, dismissRef)
