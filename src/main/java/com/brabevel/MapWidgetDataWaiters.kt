/*
 * Holds callables that chain the data manager's loads, and listeners that hold those loads back
 * until data is ready. The site resolvers turn a found site into a POI load by identifier, and the
 * details wrappers add the POI's level to the result. The waiters listen to the core's data, site
 * and position managers until their condition holds. An error at any step stops the chain and goes
 * to the final completion.
 */
package com.brabevel

import com.brabevel.core.management.DataManager
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.PositionManager
import com.brabevel.core.management.SiteManager
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.PositioningTypes
import java.util.concurrent.Semaphore

// The steps and waits of MapWidgetDataManager's loads: each releases its semaphore once what it
// waits for is there, and removes itself.

/** Resolves a POI by external identifier once its site is known. */
internal class SiteResolvePoiExternalLambdaCallback(
    private val mapManager: MapWidgetDataManager,
    private val poiId: String,
    private val onComplete: (Site?, Poi?, String?) -> Unit
) : (Site?, String?) -> Unit {
    override fun invoke(site: Site?, error: String?) {
        // An error ends the chain with no site and no POI. Otherwise the site, even a null one,
        // goes to the load by external identifier.
        if (error != null) onComplete(null, null, error) else mapManager.loadPoiByExternalIdentifier(site, poiId, onComplete)
    }
}

/** Resolves a POI by identifier once its site is known. */
internal class SiteResolvePoiInternalLambdaCallback(
    private val mapManager: MapWidgetDataManager,
    private val poiId: String,
    private val onComplete: (Site?, Poi?, String?) -> Unit
) : (Site?, String?) -> Unit {
    override fun invoke(site: Site?, error: String?) {
        // Works like the external resolver, but the load is by internal identifier.
        if (error != null) onComplete(null, null, error) else mapManager.loadPoiByInternalIdentifier(site, poiId, onComplete)
    }
}

/** Adds the POI's level to a POI look-up's result. */
internal open class PoiWithDetailsCallbackWrapperInternalLambda(
    private val mapManager: MapWidgetDataManager,
    private val onComplete: (Site?, Poi?, Level?, String?) -> Unit
) : (Site?, Poi?, String?) -> Unit {
    override fun invoke(site: Site?, poi: Poi?, error: String?) {
        // The level comes from the POI's location. With an error or no POI the level is null, and
        // a missing POI without an error still reports a null error.
        if (error != null || poi == null) onComplete(site, poi, null, error) else onComplete(site, poi, poi.location.level, null)
    }
}

/**
 * Behaves exactly like its parent; only the type differs.
 */
internal class PoiWithDetailsCallbackWrapperExternalLambda(
    mapManager: MapWidgetDataManager,
    onComplete: (Site?, Poi?, Level?, String?) -> Unit
) : PoiWithDetailsCallbackWrapperInternalLambda(mapManager, onComplete)

/** Waits until a ready site holds the POI with the identifier. */
internal class PoiByInternalIdWaiter(
    private val mapManager: MapWidgetDataManager,
    private val poiInternalIdentifier: String,
    private val semaphore: Semaphore
) : DataManager.Listener {
    override fun onDataManagerReadyForSite(site: Site) {
        // Sites that become ready without this POI are ignored, and the waiter keeps listening.
        if (Pointr.getPointr()?.poiManager?.getPoiByIdentifier(site, poiInternalIdentifier) != null) {
            Pointr.getPointr()?.dataManager?.removeListener(this)
            semaphore.release()
        }
    }
}

/** Waits until the core reports its sites. */
internal open class SiteByInternalIdWaiter(
    private val mapManager: MapWidgetDataManager,
    private val semaphore: Semaphore
) : SiteManager.Listener {
    /**
     * Any change to the site data releases the semaphore, whichever site changed. The waiter stops
     * listening before it releases.
     */
    override fun onSiteManagerDataChanged() {
        Pointr.getPointr()?.siteManager?.removeListener(this)
        semaphore.release()
    }
}

internal class SiteByExternalIdWaiter(mapManager: MapWidgetDataManager, semaphore: Semaphore) :
    SiteByInternalIdWaiter(mapManager, semaphore)

/** Waits for a valid position of the user. */
internal class LocationReadyListener(
    private val mapManager: MapWidgetDataManager,
    private val semaphore: Semaphore
) : PositionManager.Listener {
    override fun onPositionManagerCalculatedLocation(location: CalculatedLocation) {
        // Invalid locations are ignored. The first valid one stops the listening and releases the
        // semaphore.
        if (location.isValid) {
            Pointr.getPointr()?.positionManager?.removeListener(this)
            semaphore.release()
        }
    }

    /**
     * The other position events do not affect the wait.
     */
    override fun onPositionManagerPositionIsFading() {}

    override fun onPositionManagerPositionIsLost() {}

    override fun onPositionManagerDetectedPositionLevelChange(level: Level) {}

    override fun onPositionManagerPositioningServiceStateChangedTo(state: PositioningTypes.PositioningServiceState?) {}
}
