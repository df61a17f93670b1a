/*
 * Declares the per-site content service and its load callbacks: start, end of each data type's
 * processing, readiness and completion. Empty default bodies let a listener override only the
 * callbacks it needs.
 */
package com.brabevel.core.management

import com.brabevel.core.management.interfaces.Advertiser
import com.brabevel.core.management.models.DataType
import com.brabevel.core.management.models.ErrorMessage
import com.brabevel.core.management.models.Site

/** Loads the content of a site (map, POIs, graph, obstacles) and tells its listeners. */
interface DataManager : Advertiser {
    interface Listener : PTRListener {
        fun onDataManagerStartDataManagementForSite(site: Site, notSkipped: Boolean) {}

        /**
         * dataType is nullable, so an end of processing may name no kind of content.
         */
        fun onDataManagerEndProcessingDataForSite(
            site: Site,
            dataType: DataType?,
            isOnlineData: Boolean,
            isSuccessful: Boolean,
            errors: List<ErrorMessage>?
        ) {}

        fun onDataManagerReadyForSite(site: Site) {}

        fun onDataManagerCompleteAllForSite(site: Site, forced: Boolean, completed: Boolean, errors: List<*>?) {}
    }

    fun loadDataForSite(site: Site)

    fun isSiteContentReady(site: Site): Boolean
}
