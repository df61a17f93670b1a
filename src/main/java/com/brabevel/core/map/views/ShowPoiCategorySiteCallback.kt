/*
 * Handles the lookup of a site and a POI category. With both present it shows the site and leaves
 * applying the category to ShowPoiCategoryAfterSiteCallback. With a site but no category it still
 * shows the site, reporting any error first. Without a site it reports any error as NoSite. Each
 * completion call made here goes through the fragment's executor.
 */
package com.brabevel.core.map.views

import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRError
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.PoiCategory
import kotlin.jvm.internal.Ref

internal class ShowPoiCategorySiteCallback(
    private val fragment: PTRMapWidgetFragment,
    private val type: PTRMapAnimationType,
    private val onError: (String?) -> Unit,
    private val completion: (String?) -> Unit,
    private val errorRef: Ref.ObjectRef<PTRError>
) : (Site?, PoiCategory?, String?) -> Unit {

    override fun invoke(site: Site?, category: PoiCategory?, error: String?) {
        if (site != null) {
            if (category == null) {
                // Here completion gets the bare error, not the prefixed message used for site
                // failures.
                if (error != null) {
                    Plog.e(error)
                    // errorRef records the kind of failure: Generic for a missing category, NoSite
                    // when the site itself is missing.
                    errorRef.element = PTRError.Generic
                    onError(error)
                    fragment.executorService.submit {
                        completion(error)
                    }
                }
                // still show site, even if category cannot be resolved
                fragment.showSite(site)
                return
            }

            // The category is applied only after the site has been shown.
            val showSiteCompletion = ShowPoiCategoryAfterSiteCallback(fragment, onError, completion, category)

            fragment.showSite(site, type, showSiteCompletion)
        } else {
            // With neither a site nor an error, nothing is logged and completion is never called.
            if (error != null) {
                Plog.e(error)
                errorRef.element = PTRError.NoSite
                onError(error)
                fragment.executorService.submit {
                    val message = "Could not show site due to: $error"
                    completion(message)
                }
            }
        }
    }
}
