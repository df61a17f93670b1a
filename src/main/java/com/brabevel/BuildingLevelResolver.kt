/*
 * Serves as the result callback of a site lookup and narrows the loaded site down to one building
 * and one of its levels. The outcome goes to a four-argument callback as (level, building, site,
 * error). An incoming error is passed on with all other values null. Otherwise a missing building
 * or level becomes an error message, sent along with whatever was found before the lookup stopped.
 */
package com.brabevel

import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site

internal class BuildingLevelResolver(
    private val resultCallback: (Level?, Building?, Site?, String?) -> Unit,
    private val buildingId: Int,
    private val levelIndex: Int
) : (Site?, String?) -> Unit {

    private fun resolveBuildingLevel(site: Site?, errorMessage: String?) {
        errorMessage?.also { message ->
            resultCallback.invoke(null, null, null, message)
        } ?: run {
            // When errorMessage is null, site must be non-null, because the !! throws here
            // otherwise.
            site!!.buildings
                .find { it.internalIdentifier == buildingId }
                ?.let { building ->
                    building.levels
                        .find { it.index == levelIndex }
                        ?.also { level ->
                            resultCallback.invoke(level, building, site, null)
                        }
                        ?: run {
                            // The building was found but none of its levels has this index, so the
                            // building is still reported.
                            resultCallback.invoke(
                                null,
                                building,
                                site,
                                "Could not get level for index: $levelIndex"
                            )
                        }
                }
                ?: run {
                    resultCallback.invoke(
                        null,
                        null,
                        site,
                        "Could not get building with internal identifier: $buildingId"
                    )
                }
        }
    }

    override fun invoke(site: Site?, errorMessage: String?) {
        resolveBuildingLevel(site, errorMessage)
    }
}
