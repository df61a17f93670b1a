/*
 * Releases the semaphore once the path manager reports readiness for the one site this listener
 * was built for.
 */
package com.brabevel

import com.brabevel.core.management.models.Site
import com.brabevel.core.pathfinding.PathManager
import java.util.concurrent.Semaphore

internal class SiteReadyListener(private val site: Site, private val semaphore: Semaphore) :
    PathManager.Listener {
    override fun onPathManagerReadyForSite(site: Site) {
        if (site == this.site) {
            semaphore.release()
        }
    }
}
