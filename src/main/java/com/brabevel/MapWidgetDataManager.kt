/*
 * Resolves sites, buildings, levels, POIs, POI categories and path sessions for a map widget on
 * top of the Pointr core managers. Each result goes to a callback that carries either the found
 * objects or a failure text. Public load methods either hand a blocking find method to the shared
 * executor, or chain onto a site load by passing a resolver object as the site callback, so
 * building, floor and POI-in-site lookups all begin with a site lookup. Each find method first
 * asks the relevant manager directly. On a miss it registers a waiter listener that holds a
 * semaphore, may start loading site data, blocks on tryAcquire up to a timeout fixed at
 * construction, then asks the manager again.
 */
package com.brabevel

import com.brabevel.core.configuration.UserInterfaceConfiguration
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.pathfinding.PTRPathFailure
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.poi.models.PoiCategory
import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.util.PointrExecutor
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * MapWidgetDataManager loads the site, building, level, poi, poi category and path data used by
 * the MapWidget, waiting for the managers up to the configured timeouts.
 */
internal class MapWidgetDataManager {

    /**
     * Runs the blocking find methods. Callbacks on those paths are called from inside the queued
     * block, not from the caller's stack.
     */
    private var executor: PointrExecutor

    /**
     * Timeouts in seconds, read once in init. A configuration change made after construction does
     * not affect an existing instance.
     */
    private val siteTimeoutSeconds: Long
    private val locationTimeoutSeconds: Long
    private val poiTimeoutSeconds: Long
    private val pathTimeoutSeconds: Long

    init {
        // A null anywhere in this chain (no Pointr instance, no configuration manager, no UI
        // configuration) yields null, and every timeout below falls back to its default.
        val userInterfaceConfiguration: UserInterfaceConfiguration? =
            Pointr.getPointr()?.configurationManager?.globalConfiguration?.userInterfaceConfiguration
        executor = PointrExecutor(MapWidgetDataManager::class.java.name)
        // Defaults when unset: location 20 s, path 30 s, site 60 s, POI 30 s. Each bounds a single
        // wait, and chained waits add up. For example, a path request with no valid location and
        // an unready path manager can block up to 20 + 30 = 50 s.
        locationTimeoutSeconds = userInterfaceConfiguration?.mapWidgetLocationDataTimeoutInSeconds ?: 20
        pathTimeoutSeconds = userInterfaceConfiguration?.mapWidgetPathDataTimeoutInSeconds ?: 30
        siteTimeoutSeconds = userInterfaceConfiguration?.mapWidgetSiteDataTimeoutInSeconds ?: 60
        poiTimeoutSeconds = userInterfaceConfiguration?.mapWidgetPoiDataTimeoutInSeconds ?: 30
    }

    /**
     * Queues findPoiByInternalIdentifier. Site must be non-null by then, since the find method
     * dereferences it with !!.
     */
    fun loadPoiByInternalIdentifier(
        site: Site?, poiIdentifier: String,
        callback: (site: Site?, poi: Poi?, failureResultContent: String?) -> Unit) {
        executor.runOnBackground {
            findPoiByInternalIdentifier(this, site, poiIdentifier, callback)
        }
    }

    /**
     * Same as the internal-id load. On a successful wait, though, the waiter object answers the
     * callback instead of the find method.
     */
    fun loadPoiByExternalIdentifier(
        site: Site?, poiExternalIdentifier: String,
        callback: (site: Site?, poi: Poi?, failureResultContent: String?) -> Unit) {
        executor.runOnBackground {
            findPoiByExternalIdentifier(this, site, poiExternalIdentifier, callback)
        }
    }

    // Note: here it is opted to retrieve the site data (by internal identifier)
    fun loadSiteByInternalIdentifier(
        siteInternalIdentifier: Int,
        onComplete: (site: Site?, failureResultContent: String?) -> Unit) {
        // Blocks a background task for up to siteTimeoutSeconds (60 s by default) when the site
        // manager does not yet know the site.
        executor.runOnBackground {
            findSiteByInternalIdentifier(this, siteInternalIdentifier, onComplete)
        }
    }

    // Note: here it is opted to retrieve the site data (by external identifier)
    fun loadSiteByExternalIdentifier(
        siteExternalIdentifier: String,
        onComplete: (site: Site?, failureResultContent: String?) -> Unit) {
        executor.runOnBackground {
            findSiteByExternalIdentifier(this, siteExternalIdentifier, onComplete)
        }
    }

    /**
     * The site step's callback is a BuildingLookupByExternalId built from onComplete and the
     * building id. The building step therefore starts only after the site step has answered,
     * inside the same queued block.
     */
    fun loadBuildingByExternalIdentifier(
        siteExternalIdentifier: String,
        buildingExternalIdentifier: String,
        onComplete: (building: Building?, site: Site?, failureResultContent: String?) -> Unit) {
        loadSiteByExternalIdentifier(siteExternalIdentifier,
            BuildingLookupByExternalId(onComplete, buildingExternalIdentifier))
    }

    fun loadBuildingByInternalIdentifier(
        siteInternalIdentifier: Int,
        buildingInternalIdentifier: Int,
        onComplete: (building: Building?, site: Site?, failureResultContent: String?) -> Unit) {
        loadSiteByInternalIdentifier(siteInternalIdentifier,
            BuildingLookupByInternalId(onComplete, buildingInternalIdentifier))
    }

    /**
     * Chains three steps: site, then building, then LevelIndexResolver with levelIndex. Unlike the
     * internal-id variant, it goes through the building load method.
     */
    fun loadFloorByExternalIdentifier(
        siteExternalIdentifier: String,
        buildingExternalIdentifier: String,
        levelIndex: Int,
        onComplete: (level: Level?, building: Building?, site: Site?, failureResultContent: String?) -> Unit
    ) {
        loadBuildingByExternalIdentifier(siteExternalIdentifier, buildingExternalIdentifier,
            LevelIndexResolver(onComplete, levelIndex))
    }

    /**
     * Skips loadBuildingByInternalIdentifier and hands the site result straight to
     * BuildingLevelResolver, which is given both the building id and levelIndex.
     */
    fun loadFloorByInternalIdentifier(
        siteInternalIdentifier: Int,
        buildingInternalIdentifier: Int,
        levelIndex: Int,
        onComplete: (level: Level?, building: Building?, site: Site?, failureResultContent: String?) -> Unit
    ) {
        loadSiteByInternalIdentifier(siteInternalIdentifier,
            BuildingLevelResolver(onComplete, buildingInternalIdentifier, levelIndex))
    }

    /**
     * Loads poi category with specified [poiCategoryString]
     */
    fun loadPoiCategory(site: Site, poiCategoryString: String,
            onComplete: (site: Site?, poiTagCategory: PoiCategory?, failureResultContent: String?) -> Unit) {
        // The site is already known, so no site lookup is chained. The category is matched by its
        // title, not by an identifier.
        executor.runOnBackground {
            findPoiCategory(this, site, onComplete, poiCategoryString)
        }
    }

    /**
     * Loads poi category with specified [poiCategoryString] situated on the site with specified
     * [siteInternalIdentifier]
     */
    fun loadPoiCategoryByInternalSite(siteInternalIdentifier: Int, poiCategoryString: String,
                              onComplete: (site: Site?, poiTagCategory: PoiCategory?, failureResultContent: String?)
                              -> Unit) {
        // SiteResolveCallback is built with this manager, the category text and onComplete. The
        // same class serves the external-site variant below, so both continue the same way once a
        // site result arrives.
        loadSiteByInternalIdentifier(siteInternalIdentifier,
            SiteResolveCallback(this, poiCategoryString, onComplete))
    }

    /**
     * Loads poi category with specified [poiCategoryString] situated on the site with specified
     * [siteExternalIdentifier]
     */
    fun loadPoiCategoryByExternalSite(siteExternalIdentifier: String, poiCategoryString: String,
                                      onComplete: (site: Site?, poiTagCategory: PoiCategory?, failureResultContent: String?)
                              -> Unit) {
        loadSiteByExternalIdentifier(siteExternalIdentifier,
            SiteResolveCallback(this, poiCategoryString, onComplete))
    }

    /**
     * Loads poi with specified [poiExternalIdentifier] situated on the site with specified
     * [siteExternalIdentifier]
     */
    fun loadPoiByExternalIdentifierInSite(siteExternalIdentifier: String, poiExternalIdentifier: String,
                                      onComplete: (site: Site?, poi: Poi?, failureResultContent: String?)
                                      -> Unit) {
        // SiteResolvePoiExternalLambdaCallback receives this manager, the POI external id and
        // onComplete, and acts as the callback of the site step.
        loadSiteByExternalIdentifier(siteExternalIdentifier,
            SiteResolvePoiExternalLambdaCallback(this, poiExternalIdentifier, onComplete))
    }

    /**
     * Loads poi with specified [poiInternalIdentifier] situated on the site with specified
     * [siteInternalIdentifier]
     */
    fun loadPoiByInternalIdentifierInSite(siteInternalIdentifier: Int, poiInternalIdentifier: String,
                                      onComplete: (site: Site?, poi: Poi?, failureResultContent: String?)
                                      -> Unit) {
        // The POI id here is a String, while the site id is an Int. Both go to
        // SiteResolvePoiInternalLambdaCallback as the site step's callback.
        loadSiteByInternalIdentifier(siteInternalIdentifier,
            SiteResolvePoiInternalLambdaCallback(this, poiInternalIdentifier, onComplete))
    }

    /**
     * Loads poi with specified [poiInternalIdentifier] situated on the site with specified
     * [siteInternalIdentifier], retrieves the level on which the poi is located
     */
    fun loadPoiWithDetailsByInternalIdentifier(siteInternalIdentifier: Int, poiInternalIdentifier: String,
                                          onComplete: (site: Site?, poi: Poi?, level: Level?, failureResultContent: String?)
                                          -> Unit) {
        // Chains a site lookup, then a POI lookup in that site, then
        // PoiWithDetailsCallbackWrapperInternalLambda. That wrapper is built from this manager and
        // the four-argument onComplete, and is passed where a three-argument POI callback is
        // expected.
        loadPoiByInternalIdentifierInSite(siteInternalIdentifier,
            poiInternalIdentifier,
            PoiWithDetailsCallbackWrapperInternalLambda(this, onComplete))
    }

    /**
     * Loads poi with specified [poiExternalIdentifier] situated on the site with specified
     * [siteExternalIdentifier], retrieves the level on which the poi is located
     */
    fun loadPoiWithDetailsByExternalIdentifier(siteExternalIdentifier: String,
                                               poiExternalIdentifier: String,
                                               onComplete: (site: Site?, poi: Poi?,
                                                          level: Level?,
                                                          failureResultContent: String?)
                                                   -> Unit) {
        // External-id counterpart of the chain above, ending in
        // PoiWithDetailsCallbackWrapperExternalLambda.
        loadPoiByExternalIdentifierInSite(siteExternalIdentifier,
            poiExternalIdentifier,
            PoiWithDetailsCallbackWrapperExternalLambda(this, onComplete))
    }

    /**
     * Loads path to the specified [destLocation] [LocationAware]
     */
    fun loadPathToLocation(destLocation: LocationAware,
                           onComplete: (path: PathSession?, failureResultContentWithoutDetail: String?) -> Unit) {
        // Checked on the caller's thread. A destination with no site fails synchronously with
        // LocationOffSite before anything is queued. Otherwise the site is handed to the
        // background step for the path wait.
        val site = destLocation.location.site
        if (site == null) {
            onComplete(null, PTRPathFailure.LocationOffSite.type)
            return
        }
        executor.runOnBackground {
            findPathToLocation(this, destLocation, onComplete, site)
        }
    }

    private fun findPoiByInternalIdentifier(
        mapManager: MapWidgetDataManager,
        site: Site?, poiInternalIdentifier: String,
        callback: (site: Site?, poi: Poi?, failureResultContent: String?) -> Unit) {
        // Fast path: a POI the POI manager already knows is answered without touching the data
        // manager. If getPointr or poiManager is null, the chain yields null and the method falls
        // through to the wait.
        Pointr.getPointr()?.poiManager?.getPoiByIdentifier(
            site!!, poiInternalIdentifier)?.also {
            callback(site, it, null)
            return
        }
        // Semaphore(1) followed by acquire leaves zero permits, and that acquire never blocks on a
        // fresh semaphore. The tryAcquire below then waits until something releases a permit (the
        // waiter is handed this semaphore) or the timeout passes.
        val semaphore = Semaphore(1)
        val internalSiteDataWaiter = PoiByInternalIdWaiter(
            mapManager,
            poiInternalIdentifier,
            semaphore)
        semaphore.acquire()
        // Registered before loadDataForSite, so a notice sent while loading is under way is not
        // missed.
        Pointr.getPointr()?.dataManager?.addListener(internalSiteDataWaiter)
        Pointr.getPointr()?.dataManager?.loadDataForSite(site!!)
        // Waits up to poiTimeoutSeconds (30 s by default). The result is only logged. The second
        // lookup below decides the outcome, so a POI that arrives just after the timeout still
        // succeeds.
        val resultInternalSiteDataAvailable =
            semaphore.tryAcquire(mapManager.poiTimeoutSeconds,
                TimeUnit.SECONDS)
        Plog.v("Status of data management ready: " + resultInternalSiteDataAvailable)
        // The listener is removed on both outcomes. The release restores the permit either way: on
        // success 0 → 1 (waiter) → 0 (tryAcquire) → 1, on timeout 0 → 0 → 1.
        Pointr.getPointr()?.dataManager?.removeListener(internalSiteDataWaiter)
        semaphore.release()
        Pointr.getPointr()?.poiManager?.getPoiByIdentifier(
            site!!, poiInternalIdentifier)?.also {
            callback(site, it, null)
            return
        }
        // Reached when the POI is still unknown after loading or after the timeout.
        callback(site, null, "Poi " + poiInternalIdentifier + " cannot be found")
    }

    private fun findPoiByExternalIdentifier(
        mapManager: MapWidgetDataManager,
        site: Site?, poiExternalIdentifier: String,
        callback: (site: Site?, poi: Poi?, failureResultContent: String?) -> Unit) {
        Pointr.getPointr()?.poiManager?.getPoiByExternalIdentifier(
            site!!, poiExternalIdentifier)?.also {
            callback(site, it, null)
            return
        }
        val semaphore = Semaphore(1)
        // Unlike the internal-id waiter, this waiter is given the callback, which is why the
        // method stops early below after a successful wait.
        val externalSiteDataWaiter = PoiByExternalIdWaiter(
            mapManager,
            poiExternalIdentifier,
            callback,
            semaphore)
        semaphore.acquire()
        Pointr.getPointr()?.dataManager?.addListener(externalSiteDataWaiter)
        Pointr.getPointr()?.dataManager?.loadDataForSite(site!!)
        // On timeout the method falls through, looks again, and answers the callback itself.
        val resultPoiIdentifierDataAvailable =
            semaphore.tryAcquire(mapManager.poiTimeoutSeconds,
                TimeUnit.SECONDS)
        Plog.v("Status of data management ready: " + resultPoiIdentifierDataAvailable)
        Pointr.getPointr()?.dataManager?.removeListener(externalSiteDataWaiter)
        semaphore.release()
        // The waiter has already answered with the POI it found.
        if (resultPoiIdentifierDataAvailable) return
        Pointr.getPointr()?.poiManager?.getPoiByExternalIdentifier(
            site!!, poiExternalIdentifier)?.also {
            callback(site, it, null)
            return
        }
        callback(site, null, "Poi " + poiExternalIdentifier + " cannot be found")
    }

    private fun findSiteByInternalIdentifier(
        mapManager: MapWidgetDataManager,
        siteInternalIdentifier: Int,
        callback: (site: Site?, failureResultContent: String?) -> Unit) {
        // Sites are looked up by their Int id. No data load is started here: the method only waits
        // for the site manager to announce data.
        var site: Site? = Pointr.getPointr()?.siteManager?.getSite(siteInternalIdentifier)

        if (site == null) {
            // Same zero-permit pattern as the POI waits, bounded by siteTimeoutSeconds.
            val semaphore = Semaphore(1)
            semaphore.acquire()
            val internalSiteDataWaiter = SiteByInternalIdWaiter(mapManager, semaphore)
            Pointr.getPointr()?.siteManager?.addListener(internalSiteDataWaiter)
            // A site that loaded before the listener was added sends no notice: look again.
            if (Pointr.getPointr()?.siteManager?.getSite(siteInternalIdentifier) != null) internalSiteDataWaiter.onSiteManagerDataChanged()

            val resultInternalSiteDataAvailable =
                semaphore.tryAcquire(mapManager.siteTimeoutSeconds,
                    TimeUnit.SECONDS)
            if (!resultInternalSiteDataAvailable) {
                Pointr.getPointr()?.siteManager?.removeListener(internalSiteDataWaiter)
            }
            semaphore.release()
            // Read again after the wait, so a site that appears just after the timeout is still
            // returned rather than reported missing.
            site = Pointr.getPointr()?.siteManager?.getSite(siteInternalIdentifier)
        }
        if (site != null) {
            callback(site, null)
        } else {
            callback(null, "Site with internal id: `$siteInternalIdentifier` cannot be found")
        }
    }

    /**
     * Mirrors the internal-id lookup, keyed by the external String id, with its own failure text.
     */
    private fun findSiteByExternalIdentifier(
        mapManager: MapWidgetDataManager,
        siteExternalIdentifier: String,
        callback: (site: Site?, failureResultContent: String?) -> Unit) {
        var site: Site? = Pointr.getPointr()?.siteManager?.getSite(siteExternalIdentifier)

        if (site == null) {
            val semaphore = Semaphore(1)
            semaphore.acquire()
            val externalSiteDataWaiter = SiteByExternalIdWaiter(mapManager, semaphore)
            Pointr.getPointr()?.siteManager?.addListener(externalSiteDataWaiter)
            // A site that loaded before the listener was added sends no notice: look again.
            if (Pointr.getPointr()?.siteManager?.getSite(siteExternalIdentifier) != null) externalSiteDataWaiter.onSiteManagerDataChanged()

            val resultExternalSiteDataAvailable =
                semaphore.tryAcquire(mapManager.siteTimeoutSeconds,
                    TimeUnit.SECONDS)
            if (!resultExternalSiteDataAvailable) {
                Pointr.getPointr()?.siteManager?.removeListener(externalSiteDataWaiter)
            }
            semaphore.release()
            // A second read decides the result, as in the internal-id lookup.
            site = Pointr.getPointr()?.siteManager?.getSite(siteExternalIdentifier)
        }
        if (site != null) {
            callback(site, null)
        } else {
            callback(null, "Site " + siteExternalIdentifier + " cannot be found")
        }
    }

    private fun findPoiCategory(mapManager: MapWidgetDataManager, site: Site,
                        callback: (site: Site?, poiTagCategory: PoiCategory?, failureResultContent: String?) -> Unit,
                        poiTagIdentifier: String) {
        // Takes the first category whose title equals the text ignoring case. The return inside
        // also leaves findPoiCategory itself, so the location wait below runs only when the
        // category was missing at first.
        Pointr.getPointr()?.poiManager?.categories?.firstOrNull {
            it.title.equals(poiTagIdentifier, true)
        }?.also {
            callback(site, it, null)
            return
        } ?: run {
            // Waits for site data on the same zero-permit pattern, bounded by poiTimeoutSeconds.
            // The wait result is only logged.
            val semaphore = Semaphore(1)
            val poiCategoryDataWaiter = PoiCategoryWaiter(
                mapManager,
                poiTagIdentifier, semaphore)
            semaphore.acquire()
            Pointr.getPointr()?.dataManager?.addListener(poiCategoryDataWaiter)
            Pointr.getPointr()?.dataManager?.loadDataForSite(site)
            val resultPoiCategoryDataAvailable =
                semaphore.tryAcquire(mapManager.poiTimeoutSeconds,
                    TimeUnit.SECONDS)
            Plog.v("Status of data manager ready: " + resultPoiCategoryDataAvailable)
            Pointr.getPointr()?.dataManager?.removeListener(poiCategoryDataWaiter)
            semaphore.release()
        }

        // Reached only on the slow path. It waits up to locationTimeoutSeconds for a valid
        // location, and a failure is logged, not reported. With defaults, a cold category lookup
        // can block up to 30 + 20 = 50 s.
        if (!mapManager.waitForUserLocation()) {
            Plog.w("Could not get user location, will not sort the pois according to user location.")
        }

        // This second search alone decides between success and the not-found message.
        Pointr.getPointr()?.poiManager?.categories?.firstOrNull {
            it.title.equals(poiTagIdentifier, true)
        }?.also {
            callback(site, it, null)
            return
        } ?: run {
            callback(site, null, "PoiCategory " + poiTagIdentifier + " cannot be found")
        }
    }

    private fun findPathToLocation(mapManager: MapWidgetDataManager, locationAware: LocationAware,
                           callback: (path: PathSession?, failureResultContentWithoutDetail: String?) -> Unit,
                           site: Site) {
        // First attempt without any waiting. A non-null session is returned at once.
        val pathSession =
            Pointr.getPointr()?.pathManager?.startPathSession(listOf(locationAware))
        if (pathSession != null) {
            callback(pathSession, null)
            return
        }
        // we waited for location, but something failed
        if (!waitForUserLocation()) {
            callback(null, PTRPathFailure.NoLocation.type)
            return
        }
        // Blocks until the destination site's routes are ready or pathTimeoutSeconds pass. The
        // wait's outcome is not checked; the retry below decides.
        awaitPathManagerReady(site)
        val endPathSession =
            Pointr.getPointr()?.pathManager?.startPathSession(listOf(locationAware))
        if (endPathSession != null) {
            callback(endPathSession, null)
            return
        }
        // here something went wrong and we do not have valid content
        callback(null, PTRPathFailure.getPTRPathFailure(locationAware).type)
    }

    /** Loads the site's content unless the core has it ready, and waits for its routes. */
    fun loadSiteIfNotLoaded(site: Site) {
        // Without a data manager, nothing is loaded or awaited.
        val dataManager = Pointr.getPointr()?.dataManager ?: return
        if (!dataManager.isSiteContentReady(site)) dataManager.loadDataForSite(site)
        // Called even when the content was already ready. The path manager's own readiness check
        // decides whether to block.
        awaitPathManagerReady(site)
    }

    /**
     * Waits until the path manager is ready for [expectedSite] or the path data timeout elapses
     */
    fun awaitPathManagerReady(expectedSite: Site) {
        // Starts at zero permits, so tryAcquire blocks until SiteReadyListener releases one or
        // pathTimeoutSeconds pass. The listener is added before the isReadyForSite check, so a
        // readiness notice between the check and the wait still releases a permit. If pathManager
        // is null, ready is false and the full timeout elapses.
        val semaphore = Semaphore(0)
        val siteReadyWaiter = SiteReadyListener(expectedSite, semaphore)
        Pointr.getPointr()?.pathManager?.addListener(siteReadyWaiter)
        val ready = Pointr.getPointr()?.pathManager?.isReadyForSite(expectedSite) == true
        if (!ready) {
            semaphore.tryAcquire(pathTimeoutSeconds, TimeUnit.SECONDS)
        }
        Pointr.getPointr()?.pathManager?.removeListener(siteReadyWaiter)
    }

    /**
     * Waits for a valid calculated user location up to the location data timeout and returns
     * whether the current calculated location is valid afterwards
     */
    private fun waitForUserLocation(): Boolean {
        // An already valid location returns at once, without registering a listener.
        if (isCurrentCalculatedLocationValid()) {
            return true
        }
        val semaphore = Semaphore(1)
        semaphore.acquire()
        val locationWaiter = LocationReadyListener(this, semaphore)
        Pointr.getPointr()?.positionManager?.addListener(locationWaiter)

        // Bounded by locationTimeoutSeconds (20 s by default). Validity is read again afterwards,
        // so the answer rests on the location itself, not on whether the listener fired.
        if (!semaphore.tryAcquire(locationTimeoutSeconds, TimeUnit.SECONDS)) {
            Pointr.getPointr()?.positionManager?.removeListener(locationWaiter)
        }
        semaphore.release()
        return isCurrentCalculatedLocationValid()
    }

    /**
     * True only when a position manager exists, it has a current calculated location, and isValid
     * returns true. Any null in the chain gives false.
     */
    private fun isCurrentCalculatedLocationValid() =
        (Pointr.getPointr()?.positionManager?.currentCalculatedLocation?.isValid() == true)
}
