/*
 * Picks the level with a given index out of an already resolved building and reports (level,
 * building, site, error) through the result callback. An incoming error is forwarded with the
 * building and site unchanged.
 */
package com.brabevel

import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site

internal class LevelIndexResolver(
    private val resultCallback: (Level?, Building?, Site?, String?) -> Unit,
    private val levelIndex: Int
) : (Building?, Site?, String?) -> Unit {
    override fun invoke(building: Building?, site: Site?, errorMessage: String?) {
        errorMessage?.also { message ->
            resultCallback.invoke(null, building, site, message)
        } ?: run {
            // A null building or levels list falls through to the not-found branch and gets the
            // same level-index message.
            building
                ?.levels
                ?.find { it.index == levelIndex }
                ?.also { level ->
                    resultCallback.invoke(level, building, site, null)
                }
                ?: run {
                    resultCallback.invoke(null, building, site, "Level index $levelIndex cannot be found")
                }
        }
    }
}
