/*
 * DataManager listener that, on each ready site, looks for a poiManager category whose title
 * equals categoryName, ignoring case. Only on a match does it unregister and release the
 * semaphore; with no match it stays registered.
 */
package com.brabevel

import com.brabevel.core.management.DataManager
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Site

import java.util.concurrent.Semaphore

internal class PoiCategoryWaiter(
    private val resolver: MapWidgetDataManager,
    private val categoryName: String,
    private val semaphore: Semaphore): DataManager.Listener {
    override fun onDataManagerReadyForSite(site: Site) {
        super.onDataManagerReadyForSite(site)
        val poiCategory = Pointr.getPointr()?.poiManager?.categories?.firstOrNull {
            it.title.equals(categoryName, true)
        }
        if (poiCategory != null) {
            Pointr.getPointr()?.dataManager?.removeListener(this)
            semaphore.release()
        }
    }
}
