package com.brabevel.core.map.views

import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRError
import com.brabevel.core.poi.models.PoiCategory

/**
 * Runs after the site is shown. On failure it gives the fragment an advertise action carrying
 * retry, site, type and completion.
 */
internal class ShowPoiCategoryNextCallback(private val fragment: PTRMapWidgetFragment,
                                           private val retry: () -> Unit,
                                           private val site: Site,
                                           private val type: PTRMapAnimationType,
                                           private val completion: (String?) -> Unit,
                                           private val category: PoiCategory) : (String?) -> Unit {

    override fun invoke(errorMessage: String?) {
        if (errorMessage != null) {
            // Every error here is classed as NoSite, whatever its text.
            val errorType = PTRError.NoSite

            fragment.advertise(
                    ShowPoiCategoryAdvertiseAction(fragment,
                                                   errorType,
                                                   retry,
                                                   errorMessage,
                                                   site,
                                                   type,
                                                   completion))

            // The prefixed message is submitted to the executor after the advertise call has
            // returned.
            fragment.executorService.submit {
                val message = "Could not show site due to: $errorMessage"
                completion(message)
            }

            return
        }

        // On success the category becomes the fragment's pending action, and completion(null)
        // reports success through the executor.
        fragment.pendingAction = ShowPoiCategoryPendingAction(fragment, category)
        fragment.executorService.submit { completion(null) }
    }
}
