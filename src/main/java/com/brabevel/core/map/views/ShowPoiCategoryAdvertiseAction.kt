/*
 * Builds the per-listener step that reports a failed showPoiCategory. Listeners that are not
 * MapWidgetEventsListener are skipped. Every other listener causes the site and message to be
 * logged, and then receives the error with the caller's retry attached.
 */
package com.brabevel.core.map.views

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRError
import com.brabevel.core.map.models.events_listeners.MapWidgetEventsListener
import com.brabevel.core.nativecore.wrappers.Plog

/**
 * Tells MapWidgetEventsListener listeners that showPoiCategory could not show the site; retrying
 * runs the caller's retry. The caller reports the message to its completion itself.
 */
internal class ShowPoiCategoryAdvertiseAction(
    fragment: PTRMapWidgetFragment,
    private val error: PTRError,
    private val retry: () -> Unit,
    private val message: String,
    private val site: Site,
    type: PTRMapAnimationType,
    completion: (String?) -> Unit
) : (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        if (listener !is MapWidgetEventsListener) return
        Plog.e("Could not show $site: $message")
        // retryAction is set on the error object before each listener sees it, so a retry from any
        // listener runs the caller's action.
        error.retryAction = retry
        listener.onFailure(error)
    }
}
