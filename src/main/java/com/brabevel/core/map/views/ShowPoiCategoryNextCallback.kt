package com.brabevel.core.map.views

import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRError
import com.brabevel.core.poi.models.PoiCategory

/**
 * Runs after the site is shown. On failure it gives the fragment an advertise action carrying
 * callback, site, type and function1.
 */
internal class ShowPoiCategoryNextCallback(fragment: PTRMapWidgetFragment,
                                           callback: () -> Unit,
                                           site: Site,
                                           type: PTRMapAnimationType,
                                           function1: (String?) -> Unit,
                                           category: PoiCategory) : (String?) -> Unit {
    private var fragment: PTRMapWidgetFragment = fragment
    private var callback: () -> Unit = callback
    private var site: Site = site
    private var type: PTRMapAnimationType = type
    private var function1: (String?) -> Unit = function1
    private var category: PoiCategory = category

    override fun invoke(error: String?) {
        val errorMessage = error
        if (errorMessage != null) {
            // Every error here is classed as NoSite, whatever its text.
            val errorType = PTRError.NoSite

            fragment.advertise(
                    ShowPoiCategoryAdvertiseAction(fragment,
                                                   errorType,
                                                   callback,
                                                   errorMessage,
                                                   site,
                                                   type,
                                                   function1))

            // The prefixed message is submitted to the executor after the advertise call has
            // returned.
            fragment.executorService.submit {
                val message = "Could not show site due to: $errorMessage"
                this.function1(message)
            }

            return
        }

        var cachedCategory = category
        // On success the category becomes the fragment's pending action, and function1(null)
        // reports success through the executor.
        fragment.pendingAction = ShowPoiCategoryPendingAction(fragment, cachedCategory)
        fragment.executorService.submit { function1(null) }
    }
}
