/*
 * Turns a site-resolution result into a category lookup. An error message goes to callback with
 * null site and category. Otherwise the site goes to resolver.loadPoiCategory, and a null site
 * without an error throws there.
 */
package com.brabevel

import com.brabevel.core.management.models.Site
import com.brabevel.core.poi.models.PoiCategory

internal class SiteResolveCallback(private val resolver: MapWidgetDataManager,
                                  private val identifier: String,
                                  private val callback: (Site?, PoiCategory?, String?) -> Unit)
    : (Site?, String?) -> Unit {
    override fun invoke(site: Site?, errMsg: String?) {
        if (errMsg != null) {
            callback(null, null, errMsg)
        } else {
            resolver.loadPoiCategory(site!!, identifier, callback)
        }
    }
}
