/*
 * Supplies no-argument functions that produce default answers. Single look-ups log a warning
 * naming the identifier and site, then return null. List queries return a container around the
 * shared NO_POIS handle. The named objects differ only in name, and all share EmptyPoisFallback's
 * behaviour.
 */
package com.brabevel.core.management

import com.brabevel.core.management.models.Site
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.poi.models.PoiContainer
import com.brabevel.core.util.CppSharedPtr

// What PoiManagerImpl answers when the native core has nothing: no POI, or an empty container.

/** A null native container: it holds no POIs. */
private val NO_POIS = CppSharedPtr(0)

internal class PoiByExternalIdentifierFallback(private val site: Site, private val poiExternalIdentifier: String) : () -> Poi? {
    override fun invoke(): Poi? {
        Plog.w("No POI with external identifier $poiExternalIdentifier in $site")
        return null
    }
}

internal class PoiByIdentifierFallback(private val site: Site, private val poiIdentifier: String) : () -> Poi? {
    override fun invoke(): Poi? {
        Plog.w("No POI with identifier $poiIdentifier in $site")
        return null
    }
}

/**
 * Open so the named objects can inherit it; every call makes a new PoiContainer around the same
 * NO_POIS handle.
 */
internal open class EmptyPoisFallback : () -> PoiContainer {
    override fun invoke(): PoiContainer = PoiContainer(NO_POIS)
}

internal object SitePoisFallback : EmptyPoisFallback()
internal object SitePoisSortedFallback : EmptyPoisFallback()
internal object BuildingPoisFallback : EmptyPoisFallback()
internal object BuildingPoisSortedFallback : EmptyPoisFallback()
internal object LevelPoisFallback : EmptyPoisFallback()
internal object LevelPoisSortedFallback : EmptyPoisFallback()
internal object SiteNamedPoisFallback : EmptyPoisFallback()
internal object BuildingNamedPoisFallback : EmptyPoisFallback()
internal object LevelNamedPoisFallback : EmptyPoisFallback()
