/*
 * Kotlin side of a native point-of-interest manager. Every public lookup, search and category
 * query forwards to a JNI function, passing the inherited nativeRef plus the native pointer of the
 * Site, Building, Level or LocationAware it received. Native results that may be null are wrapped
 * in Poi or PoiContainer through ?.let, and the nullable value is then handed to orElse with a
 * fallback object chosen per query. Shorter overloads delegate to fuller ones with an empty type
 * list. Listener registration runs through the NativeListenerRegistry base via the two external
 * hooks at the end.
 */
package com.brabevel.core.management

import com.brabevel.NativeListenerRegistry
import com.brabevel.core.analytics.notifySDKUse
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.poi.models.PoiCategory
import com.brabevel.core.poi.models.PoiContainer
import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.internal.orElse

/**
 * The pointer is handed to NativeListenerRegistry and comes back as nativeRef, so every query on
 * one instance goes to the same native manager.
 */
internal class PoiManagerImpl(
    cppPoiManager: CppSharedPtr
) : NativeListenerRegistry<PoiManager.Listener>(cppPoiManager), PoiManager {

    companion object {
        /**
         * The companion is initialized with the class, so the library loads before any external
         * function here can be called; if loading throws, the class fails to initialize and no
         * method runs.
         */
        init {
            System.loadLibrary("multiplatform")
        }
    }

    override fun getPoiByExternalIdentifier(
        site: Site,
        poiExternalIdentifier: String
    ): Poi? {
        notifySDKUse()
        // A null pointer skips the Poi wrapper, and that null meets orElse with a fallback built
        // from this site and identifier. A non-null pointer becomes a Poi and is returned.
        return (getPoiWithExternalIdentifier0(nativeRef, site.cppSharedPtr, poiExternalIdentifier)
            ?.let { Poi(it) }).orElse(
            PoiByExternalIdentifierFallback(
                site,
                poiExternalIdentifier
            )
        )
    }

    override fun getPoiByIdentifier(
        site: Site,
        poiIdentifier: String
    ): Poi? {
        notifySDKUse()
        // Same shape as the external-identifier lookup, but it calls the identifier variant and
        // the fallback carries poiIdentifier.
        return (getPoiWithIdentifier0(nativeRef, site.cppSharedPtr, poiIdentifier)
            ?.let { Poi(it) })
            .orElse(PoiByIdentifierFallback(site, poiIdentifier))
    }

    override fun getPois(site: Site): PoiContainer {
        notifySDKUse()
        // An empty list goes in as the type filter. The target overload calls notifySDKUse again,
        // so one call here reports use twice.
        return getPois(site, emptyList())
    }

    override fun getPois(site: Site, types: List<String>): PoiContainer {
        notifySDKUse()
        // Unlike the single-Poi lookups, the fallback here takes no arguments, so it is the same
        // for every site and type list.
        return (getPoisForSite0(nativeRef, site.cppSharedPtr, types)
            ?.let { PoiContainer(it) })
            .orElse(SitePoisFallback)
    }

    override fun getPois(
        site: Site,
        types: List<String>,
        shouldSortByProximity: Boolean
    ): PoiContainer {
        notifySDKUse()
        // The sort flag is passed to native unchanged, so any ordering is done there and not in
        // this class; a null result falls to SitePoisSortedFallback.
        return (getPoisForSiteWithShouldSortByProximity0(
            nativeRef,
            site.cppSharedPtr,
            types,
            shouldSortByProximity
        )
            ?.let { PoiContainer(it) })
            .orElse(SitePoisSortedFallback)
    }

    override fun getPois(building: Building): PoiContainer {
        notifySDKUse()
        // Delegates with an empty type list and reports use twice, as the site overload does.
        return getPois(building, emptyList())
    }

    override fun getPois(building: Building, types: List<String>): PoiContainer {
        notifySDKUse()
        // Building-scoped counterpart of the site query, with its own fallback.
        return (getPoisForBuilding0(nativeRef, building.cppSharedPtr, types)
            ?.let { PoiContainer(it) })
            .orElse(BuildingPoisFallback)
    }

    override fun getPois(building: Building, types: List<String>, shouldSortByProximity: Boolean): PoiContainer {
        notifySDKUse()
        return (getPoisForBuildingWithShouldSortByProximity0(
            nativeRef,
            building.cppSharedPtr,
            types,
            shouldSortByProximity
        )
            ?.let { PoiContainer(it) })
            .orElse(
                BuildingPoisSortedFallback
            )
    }

    override fun getPois(level: Level): PoiContainer {
        notifySDKUse()
        // Delegates with an empty type list, as the site and building overloads do.
        return getPois(level, emptyList())
    }

    override fun getPois(level: Level, types: List<String>): PoiContainer {
        notifySDKUse()
        return (getPoisForLevel0(nativeRef, level.cppSharedPtr, types)
            ?.let { PoiContainer(it) })
            .orElse(
            LevelPoisFallback
        )
    }

    override fun getPois(level: Level, types: List<String>, shouldSortByProximity: Boolean): PoiContainer {
        notifySDKUse()
        // Level counterpart of the sorted site and building queries; the flag goes through
        // untouched.
        return (getPoisForLevelWithShouldSortByProximity0(
            nativeRef,
            level.cppSharedPtr,
            types,
            shouldSortByProximity
        )
            ?.let { PoiContainer(it) })
            .orElse(
                LevelPoisSortedFallback
            )
    }

    override fun getPois(site: Site, building: Building?, poiCategory: PoiCategory): List<Poi> {
        notifySDKUse()
        // Unlike the other getPois overloads, the native list is returned directly with no null
        // check or fallback. A null building is forwarded as a null pointer, which the native
        // signature allows.
        return getPoisForCategory0(
            nativeRef, site.cppSharedPtr,
            building?.cppSharedPtr,
            poiCategory.cppSharedPtr
        )
    }

    override fun searchPois(site: Site, searchString: String): PoiContainer {
        notifySDKUse()
        return searchPois(site, searchString, emptyList())
    }

    override fun searchPois(
        site: Site,
        searchString: String,
        types: List<String>
    ): PoiContainer {
        notifySDKUse()
        // searchPoisInSite0 is declared to return a non-null pointer, so the container is built
        // directly and no fallback is involved.
        return PoiContainer(searchPoisInSite0(nativeRef, site.cppSharedPtr, searchString, types))
    }

    override fun getFarthestPoi(locationAware: LocationAware): Poi? {
        notifySDKUse()
        // No orElse here: a null pointer from native reaches the caller as null.
        return getFarthestPoi0(nativeRef, locationAware.cppSharedPtr)?.let {
            Poi(it)
        }
    }

    override fun searchPois(building: Building, searchString: String): PoiContainer {
        notifySDKUse()
        return searchPois(building, searchString, emptyList())
    }

    override fun searchPois(
        building: Building,
        searchString: String,
        types: List<String>
    ): PoiContainer {
        notifySDKUse()
        // As with the site search, the native result is declared non-null and wrapped straight
        // away.
        return PoiContainer(
            searchPoisInBuilding0(
                nativeRef, building.cppSharedPtr, searchString,
                types
            )
        )
    }

    override fun getCategories(): MutableList<PoiCategory> {
        notifySDKUse()
        // The list comes from native and goes back to the caller with no copy in this class.
        return getCategories0(nativeRef)
    }

    override fun getCategories(building: Building): MutableList<PoiCategory> {
        notifySDKUse()
        // Building-scoped variant; it goes to getCategories1, which also takes the building
        // pointer.
        return getCategories1(nativeRef, building.cppSharedPtr)
    }

    override fun getAllPoiTypes(site: Site): List<String> {
        notifySDKUse()
        return getAllPoiTypes0(nativeRef, site.cppSharedPtr)
    }

    override fun hasContentForSite(site: Site): Boolean {
        notifySDKUse()
        // Only this query passes the site's Int internalIdentifier instead of its native pointer.
        return hasContentForSite0(nativeRef, site.internalIdentifier)
    }

    override fun getPoisWithName(site: Site, name: String): PoiContainer {
        notifySDKUse()
        // A null result from the name lookup falls to SiteNamedPoisFallback.
        return (getPoisForSiteWithName0(nativeRef, site.cppSharedPtr, name)
            ?.let { PoiContainer(it) })
            .orElse(
            SiteNamedPoisFallback
        )
    }

    override fun getPoisWithName(building: Building, name: String): PoiContainer {
        notifySDKUse()
        return (getPoisForBuildingWithName0(
            nativeRef,
            building.cppSharedPtr,
            name
        )?.let {
            // Only a non-null pointer is wrapped; null continues to orElse with
            // BuildingNamedPoisFallback.
            PoiContainer(it)
        })
            .orElse(BuildingNamedPoisFallback)
    }

    override fun getPoisWithName(level: Level, name: String): PoiContainer {
        notifySDKUse()
        // Level counterpart of the named lookups for site and building.
        return (getPoisForLevelWithName0(nativeRef, level.cppSharedPtr, name)
            ?.let { PoiContainer(it) })
            .orElse(LevelNamedPoisFallback)
    }

    /**
     * Returns a plain Kotlin list, which getAllPoiTypes passes on unchanged.
     */
    private external fun getAllPoiTypes0(
        nativeRef: CppSharedPtr,
        siteCppSharedPtr: CppSharedPtr
    ): List<String>

    private external fun getCategories0(cppSharedPtr: CppSharedPtr): MutableList<PoiCategory>

    private external fun getCategories1(
        cppSharedPtr: CppSharedPtr,
        buildingCppSharedPtr: CppSharedPtr
    ): MutableList<PoiCategory>

    /**
     * Nullable return; the caller turns a non-null pointer into a Poi and sends null on to orElse.
     */
    private external fun getPoiWithExternalIdentifier0(
        cppPoiManager: CppSharedPtr,
        siteCppSharedPtr: CppSharedPtr,
        externalIdentifier: String
    ): CppSharedPtr?

    private external fun getPoiWithIdentifier0(
        cppPoiManager: CppSharedPtr,
        siteCppSharedPtr: CppSharedPtr,
        poiIdentifier: String
    ): CppSharedPtr?

    private external fun getPoisForBuilding0(
        nativeRef: CppSharedPtr,
        buildingCppSharedPtr: CppSharedPtr,
        types: List<String>
    ): CppSharedPtr?

    private external fun getPoisForBuildingWithName0(
        nativeRef: CppSharedPtr,
        buildingCppSharedPtr: CppSharedPtr,
        name: String
    ): CppSharedPtr?

    private external fun getPoisForCategory0(
        nativeRef: CppSharedPtr,
        siteCppSharedPtr: CppSharedPtr,
        buildingCppSharedPtr: CppSharedPtr?,
        poiCategoryCppSharedPtr: CppSharedPtr
    ): MutableList<Poi>

    /**
     * Nullable like the other container lookups, which is why the matching getPois overload needs
     * a fallback.
     */
    private external fun getPoisForBuildingWithShouldSortByProximity0(
        nativeRef: CppSharedPtr,
        buildingCppSharedPtr: CppSharedPtr,
        types: List<String>,
        shouldSortByProximity: Boolean
    ): CppSharedPtr?

    private external fun getPoisForLevel0(
        nativeRef: CppSharedPtr,
        levelCppSharedPtr: CppSharedPtr,
        types: List<String>
    ): CppSharedPtr?

    private external fun getPoisForLevelWithName0(
        nativeRef: CppSharedPtr,
        levelCppSharedPtr: CppSharedPtr,
        name: String
    ): CppSharedPtr?

    private external fun getPoisForLevelWithShouldSortByProximity0(
        nativeRef: CppSharedPtr,
        levelCppSharedPtr: CppSharedPtr,
        types: List<String>,
        shouldSortByProximity: Boolean
    ): CppSharedPtr?

    private external fun getPoisForSite0(
        nativeRef: CppSharedPtr,
        siteCppSharedPtr: CppSharedPtr,
        types: List<String>
    ): CppSharedPtr?

    private external fun getPoisForSiteWithName0(
        nativeRef: CppSharedPtr,
        siteCppSharedPtr: CppSharedPtr,
        name: String
    ): CppSharedPtr?

    private external fun getPoisForSiteWithShouldSortByProximity0(
        nativeRef: CppSharedPtr,
        siteCppSharedPtr: CppSharedPtr,
        types: List<String>,
        shouldSortByProximity: Boolean
    ): CppSharedPtr?

    private external fun getFarthestPoi0(
        nativeRef: CppSharedPtr,
        locationAware: CppSharedPtr
    ): CppSharedPtr?

    private external fun hasContentForSite0(cppPoiManager: CppSharedPtr, siteId: Int): Boolean

    /**
     * Declared non-null, unlike the getPois and getPoisWithName natives, so searchPois wraps the
     * result without a fallback.
     */
    private external fun searchPoisInBuilding0(
        cppPoiManager: CppSharedPtr,
        buildingCppSharedPtr: CppSharedPtr,
        searchString: String,
        types: List<String>
    ): CppSharedPtr

    /**
     * Site counterpart of searchPoisInBuilding0 with the same non-null contract.
     */
    private external fun searchPoisInSite0(
        cppPoiManager: CppSharedPtr,
        siteCppSharedPtr: CppSharedPtr,
        searchString: String,
        types: List<String>
    ): CppSharedPtr

    /**
     * Overrides the registry hook. It may return null, and the pointer it returns is the same type
     * that removeListener0 takes as listenerWrapper.
     */
    override external fun registerListener(
        nativeRef: CppSharedPtr,
        listener: PoiManager.Listener
    ): CppSharedPtr?

    override external fun removeListener0(nativeRef: CppSharedPtr, listenerWrapper: CppSharedPtr)
}
