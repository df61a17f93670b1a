/*
 * DataManager listener that checks each site whose data becomes ready for a POI with externalId.
 * On a hit it passes the site and POI to callback, unregisters itself and releases the semaphore,
 * unblocking a waiting acquire. If the lookup returns null, it stays registered and tries again on
 * the next ready site.
 */
package com.brabevel

import com.brabevel.core.management.DataManager
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Site
import com.brabevel.core.poi.models.Poi

import java.util.concurrent.Semaphore

internal class PoiByExternalIdWaiter(private val resolver: MapWidgetDataManager,
                            private val externalId: String,
                            private val callback: (Site, Poi?, String?) -> Unit,
                            private val semaphore: Semaphore)
    : DataManager.Listener {

    override fun onDataManagerReadyForSite(site: Site) {
        super.onDataManagerReadyForSite(site)
        Pointr.getPointr()?.poiManager?.getPoiByExternalIdentifier(site, externalId)?.let { poi ->
            callback(site, poi, null)
            Pointr.getPointr()?.dataManager?.removeListener(this)
            semaphore.release()
        }
    }
}
