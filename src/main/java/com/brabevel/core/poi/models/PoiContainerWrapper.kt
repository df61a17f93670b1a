package com.brabevel.core.poi.models

/**
 * Internal class used by [PoiContainer] for delegation
 */
internal class PoiContainerWrapper(
    private val container: PoiContainer) : () -> Any? {

    override fun invoke(): Any? {
        // Wraps the same native pointer in a new PoiContainer, or returns null if it is absent.
        return container.cppPoiContainer?.let {
            PoiContainer(it)
        }
    }
}
