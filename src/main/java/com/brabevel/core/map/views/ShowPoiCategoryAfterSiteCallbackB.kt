package com.brabevel.core.map.views

import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.PoiCategory

/**
 * Runs after the site is shown. function gets the raw error, and function1 gets a prefixed message
 * on the fragment's executor.
 */
internal class ShowPoiCategoryAfterSiteCallbackB(fragment: PTRMapWidgetFragment, function: (String?) -> Unit, function1: (String?) -> Unit, category: PoiCategory) : (String?) -> Unit {
    private var fragment: PTRMapWidgetFragment = fragment
    private var function: (String?) -> Unit = function
    private var function1: (String?) -> Unit = function1
    private var category: PoiCategory = category

    override fun invoke(error: String?) {
        var nonNullError: String? = error
        val errorNotNull = nonNullError
        if (errorNotNull != null) {
            Plog.e(errorNotNull)
            this.function(errorNotNull)
            fragment.executorService.submit {
                val message = "Could not show site due to: $errorNotNull"
                this.function1(message)
            }
            return
        }

        var cachedCategory = category
        // The category is stored as the fragment's pending action rather than applied here.
        // function1(null) then reports success.
        fragment.pendingAction = ShowPoiCategoryPendingActionB(fragment, cachedCategory)

        fragment.executorService.submit { function1(null) }
    }
}
