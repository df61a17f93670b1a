/*
 * Opens the search sheet's carousel for the captured category on the UI thread, and does nothing
 * when there is no search fragment.
 */
package com.brabevel.core.map.views

import com.brabevel.core.poi.models.PoiCategory

/**
 * The fragment's pending action after showPoiCategory has shown the site: the search sheet opens
 * the category's carousel, on the UI thread.
 */
internal class ShowPoiCategoryPendingAction(
    private val fragment: PTRMapWidgetFragment,
    private val category: PoiCategory
) : () -> Unit {
    override fun invoke() {
        fragment.executor.runOnUiThread {
            fragment.searchFragment?.onCategoryClicked(category)
        }
    }
}
