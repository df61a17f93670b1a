/*
 * Builds the container's group list, giving an empty list when the container has no pointer or
 * native returns null.
 */
package com.brabevel.core.poi.models

/**
 * Internal class used by [PoiContainer] for delegation
 */
internal class PoiGroupListGetter(
    private val container: PoiContainer) : () -> List<PoiGroup> {

    override fun invoke(): List<PoiGroup> {
        return container.cppPoiContainer?.let {
            container.getPoiGroupList0(it)?.map {
                PoiGroup(it)
            }
        } ?: emptyList<PoiGroup>()
    }
}
