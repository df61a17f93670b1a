package com.brabevel.core.poi.models

/**
 * Internal class used by [PoiContainer] for delegation
 */
internal class PoiContainerWrapper(
    private val container: PoiContainer) : () -> PoiContainer {

    override fun invoke(): PoiContainer {
        // Wraps the same native pointer in a new PoiContainer.
        return PoiContainer(container.cppPoiContainer)
    }
}
