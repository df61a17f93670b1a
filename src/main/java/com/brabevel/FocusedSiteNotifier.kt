/*
 * Packs a focused site and its buildings into a function over PTRListener, so the same event can
 * be applied to each registered listener in turn; listeners of other types are skipped without
 * error.
 */
package com.brabevel

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.events_listeners.MapEventsListener
import com.brabevel.core.map.views.PTRMapFragment

/**
 * Passes the focused site and its buildings. Only a MapEventsListener is notified.
 */
internal class FocusedSiteNotifier(
    private val fragment: PTRMapFragment,
    private val site: Site,
    private val buildings: List<Building>) : (PTRListener) -> Unit {
    override fun invoke(listener: PTRListener) {
        (listener as? MapEventsListener)?.mapDidDetectFocusedSite(fragment, site, buildings)
    }
}
