/*
 * Wraps one building, which may be null, as a no-argument callback. When run, it passes that
 * building to the widget's search fragment on the UI thread and does nothing if no search fragment
 * exists.
 */
package com.brabevel

import com.brabevel.core.management.models.Building
import com.brabevel.core.map.views.PTRMapWidgetFragment

internal class SearchBuildingSetter(
    private val fragment: PTRMapWidgetFragment,
    private val building: Building?
) : () -> Unit {

    private fun applyBuildingToSearch() {
        fragment.executor.runOnUiThread {
            fragment.searchFragment?.setCategoryBuilding(building)
        }
    }

    override fun invoke() {
        applyBuildingToSearch()
    }
}
