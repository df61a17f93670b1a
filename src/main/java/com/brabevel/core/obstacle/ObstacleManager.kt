/*
 * Declares a listener type with no callbacks of its own, and a content check for each site.
 */
package com.brabevel.core.obstacle

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.models.Site

/** The obstacles of the content. */
interface ObstacleManager {
    interface Listener : PTRListener

    fun hasContentForSite(site: Site): Boolean
}
