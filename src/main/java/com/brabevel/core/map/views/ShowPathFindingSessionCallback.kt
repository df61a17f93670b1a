/*
 * Handles the result of a path-finding session request. On error it maps the error string to a
 * PTRError and reports through handleFailure with the current contents of the shared retry and
 * dismiss refs. On success it stores site and poi actions in those refs, highlights the poi and
 * starts path finding with a completion that holds the same refs.
 */
package com.brabevel.core.map.views

import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRError
import com.brabevel.core.pathfinding.PTRPathFailure
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.poi.models.Poi
import kotlin.jvm.internal.Ref

/**
 * completion is optional. On failure the no-op instance takes its place, because handleFailure needs
 * a non-null callback.
 */
internal class ShowPathFindingSessionCallback(
    private val type: PTRMapAnimationType,
    private val fragment: PTRMapWidgetFragment,
    private val completion: ((String?) -> Unit)?,
    private val retryRef: Ref.ObjectRef<()->Unit>,
    private val dismissRef: Ref.ObjectRef<()->Unit>
) : (PathSession?, Poi?, Site?, String?) -> Unit {

    override fun invoke(session: PathSession?, poi: Poi?, site: Site?, error: String?) {
        if (error != null) {
            // If the string has no matching failure, or that failure has no ptrError, NoPath is
            // used.
            var ptrError = PTRPathFailure.instance(error)?.ptrError

            if (ptrError == null) {
                ptrError = PTRError.NoPath
            }

            fragment.handleFailure(error, ptrError, retryRef.element, dismissRef.element, completion ?: ShowPathFindingNoOpCallback.instance)
            return
        }

        // completion may be null here; the actions receive it as it is.
        val siteAction = ShowPathFindingSiteAction(fragment, site, poi, type, completion)
        retryRef.element = siteAction

        val poiAction = ShowPathFindingPoiAction(fragment, poi, type, completion)
        dismissRef.element = poiAction

        // poi!! is only evaluated when mapFragment is non-null, so a missing poi throws only if a
        // map fragment exists.
        fragment.mapFragment?.highlightPoi(poi!!)

        // A null session with no error throws NullPointerException.
        fragment.showPathFindingInternal(session!!, type, ShowPathFindingCompletion(completion, fragment, retryRef, dismissRef))
    }

}
