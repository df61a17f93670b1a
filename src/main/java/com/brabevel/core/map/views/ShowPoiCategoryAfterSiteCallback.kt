package com.brabevel.core.map.views

import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.PoiCategory

/**
 * Runs after the site is shown. onError gets the raw error, and completion gets a prefixed message
 * on the fragment's executor.
 */
internal class ShowPoiCategoryAfterSiteCallback(fragment: PTRMapWidgetFragment, onError: (String?) -> Unit, completion: (String?) -> Unit, category: PoiCategory) : (String?) -> Unit {
    private var fragment: PTRMapWidgetFragment = fragment
    private var onError: (String?) -> Unit = onError
    private var completion: (String?) -> Unit = completion
    private var category: PoiCategory = category

    override fun invoke(error: String?) {
        if (error != null) {
            Plog.e(error)
            this.onError(error)
            fragment.executorService.submit {
                val message = "Could not show site due to: $error"
                this.completion(message)
            }
            return
        }

        // The category is stored as the fragment's pending action rather than applied here.
        // completion(null) then reports success.
        fragment.pendingAction = ShowPoiCategoryPendingAction(fragment, category)

        fragment.executorService.submit { completion(null) }
    }
}
