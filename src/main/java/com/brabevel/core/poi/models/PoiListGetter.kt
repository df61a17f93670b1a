/*
 * Builds the container's Poi list, giving an empty list for a missing container pointer or null
 * native result.
 */
package com.brabevel.core.poi.models

/**
 * Internal class used by [PoiContainer] for delegation
 */
internal class PoiListGetter(private val container: PoiContainer) : () -> List<Poi> {

    override fun invoke(): List<Poi> {

        return container.cppPoiContainer?.let {
            container.getPoiList0(it)?.map {
                Poi(it)
            }
        } ?: emptyList<Poi>()
    }
}
