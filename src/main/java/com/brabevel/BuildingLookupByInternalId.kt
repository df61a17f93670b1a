/*
 * Finds a building in a site result by its integer internal identifier; being a site callback, it
 * can be chained onto a site lookup, and it reports exactly one outcome to the wrapped callback.
 */
package com.brabevel

import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Site

internal class BuildingLookupByInternalId(
    private val callback: (Building?, Site?, String?) -> Unit,
    private val buildingInternalId: Int,
) : (Site?, String?) -> Unit {
    override fun invoke(site: Site?, siteError: String?) {
        findBuildingByInternalId(site, siteError)
    }

    fun findBuildingByInternalId(site: Site?, siteError: String?) {
        // An upstream site error is forwarded unchanged along with the site, and no search is
        // attempted.
        if (siteError != null) {
            callback(null, site, siteError)
        } else {
            val building = site?.buildings?.firstOrNull { it.internalIdentifier == buildingInternalId }
            if (building != null) {
                callback(building, site, null)
            } else {
                callback(null, site, "Building $buildingInternalId cannot be found")
            }
        }
    }
}
