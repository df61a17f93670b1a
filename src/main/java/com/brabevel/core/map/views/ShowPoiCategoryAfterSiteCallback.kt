package com.brabevel.core.map.views

import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.PoiCategory

/**
 * Runs after the site is shown. onError gets the raw error, and completion gets a prefixed message
 * on the fragment's executor.
 */
internal class ShowPoiCategoryAfterSiteCallback(
    private val fragment: PTRMapWidgetFragment,
    private val onError: (String?) -> Unit,
    private val completion: (String?) -> Unit,
    private val category: PoiCategory
) : (String?) -> Unit {

    override fun invoke(error: String?) {
        if (error != null) {
            Plog.e(error)
            onError(error)
            fragment.executorService.submit {
                val message = "Could not show site due to: $error"
                completion(message)
            }
            return
        }

        // The category is stored as the fragment's pending action rather than applied here.
        // completion(null) then reports success.
        fragment.pendingAction = ShowPoiCategoryPendingAction(fragment, category)

        fragment.executorService.submit { completion(null) }
    }
}
