/*
 * A completion for zoomToLevel that selects the stored site, possibly null, on the focus
 * controller, ignoring the reason string.
 */
package com.brabevel.core.map.handlers

import com.brabevel.MapFocusController
import com.brabevel.core.management.models.Site

internal class SiteSelectionAction(
        private val mapDataWorker: MapFocusController,
        private val site: Site?
) :
        (String?) -> Unit {

    override fun invoke(reason: String?) {
        mapDataWorker.selectSite(site)
    }
}
