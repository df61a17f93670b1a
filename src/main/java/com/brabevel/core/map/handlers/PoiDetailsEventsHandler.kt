/*
 * An event is acted on only while the widget fragment still exists, and its work runs on the UI
 * thread through the fragment's executor. Every action first hides the sheet, whatever its kind,
 * and then the when picks what follows. A null POI leaves navigation undone but the sheet still
 * hidden. The class is open, so its reactions can be overridden.
 */
package com.brabevel.core.map.handlers

import com.brabevel.core.map.models.PoiDetailButton
import com.brabevel.core.map.models.PoiDetailViewAction
import com.brabevel.core.map.models.events_listeners.PoiDetailEventsListener
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.views.poi.PoiDetailsView
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.util.Utils
import java.lang.ref.WeakReference

/**
 * Acts on the POI details sheet, on the UI thread: dismiss hides it, drops the POI's highlight and
 * shows the search sheet again; navigate hides it and shows the route summary of the POI (without
 * one, starts the route); an action button opens its link. Held weakly, like the other handlers.
 */
open class PoiDetailsEventsHandler(fragment: PTRMapWidgetFragment) : PoiDetailEventsListener {

    private val fragmentRef = WeakReference(fragment)

    override fun onPoiDetailViewAction(view: PoiDetailsView, action: PoiDetailViewAction, poi: Poi?) {
        val fragment = fragmentRef.get() ?: return
        fragment.executor.runOnUiThread {
            view.hide()
            when (action) {
                PoiDetailViewAction.Dismiss -> {
                    // Both the highlight and the search sheet are skipped if their fragment is not
                    // there.
                    fragment.mapFragment?.unhighlightAllPois()
                    fragment.searchFragment?.show()
                }
                PoiDetailViewAction.Navigate -> poi?.let { fragment.mapWidgetBinding?.routeSummaryView?.show(it) }
                // This calls the fragment's path finding directly and skips the summary view.
                PoiDetailViewAction.NavigateWithoutRouteSummary -> poi?.let { fragment.showPathFinding(it) }
            }
        }
    }

    override fun onPoiDetailButtonSelected(view: PoiDetailsView, button: PoiDetailButton) {
        val fragment = fragmentRef.get() ?: return
        fragment.executor.runOnUiThread {
            // This needs an attached activity. Without one, the button does nothing.
            fragment.activity?.let { Utils.openWebLink(it, button.url) }
        }
    }
}
