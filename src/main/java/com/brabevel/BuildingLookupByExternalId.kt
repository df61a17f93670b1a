/*
 * Resolves a building by external identifier from a site result, and is itself the site callback
 * so a site lookup can chain into it; the wrapped callback runs exactly once per invocation.
 */
package com.brabevel

import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Site

internal class BuildingLookupByExternalId(
    private val callback: (Building?, Site?, String?) -> Unit,
    private val buildingExternalId: String,
) : (Site?, String?) -> Unit {
    override fun invoke(site: Site?, siteError: String?) {
        findBuildingByExternalId(site, siteError)
    }

    fun findBuildingByExternalId(site: Site?, siteError: String?) {
        if (siteError != null) {
            callback(null, site, siteError)
        } else {
            // A null site or a null buildings list counts as not found, and the first match wins
            // if identifiers repeat.
            val building = site?.buildings?.firstOrNull { it.externalIdentifier == buildingExternalId }
            if (building != null) {
                callback(building, site, null)
            } else {
                callback(null, site, "Building $buildingExternalId cannot be found")
            }
        }
    }
}
