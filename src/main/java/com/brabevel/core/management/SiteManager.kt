/*
 * Declares site look-ups by internal number or external text identifier, the outdoor building, and
 * one change callback with an empty default. As an Advertiser it takes listeners typed as Any.
 */
package com.brabevel.core.management

import com.brabevel.core.management.interfaces.Advertiser
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Site

/** The sites of the content. */
interface SiteManager : Advertiser {
    interface Listener : PTRListener {
        /** The sites were loaded or changed. */
        fun onSiteManagerDataChanged() {}
    }

    /** The sites of the content, when the core runs. */
    val sites: List<Site>

    /** The building that stands for the outdoor space of a site, if the content has one. */
    val outdoorBuilding: Building?

    fun getSite(internalIdentifier: Int): Site?

    fun getSite(externalIdentifier: String): Site?
}
