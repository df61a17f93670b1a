package com.brabevel.core.poi.models

import com.brabevel.core.util.CppSharedPtr

/**
 * Internal class used by [Poi] for delegation
 */
internal class PoiPriceSignGetter(
    private val poi: Poi,
    private val cppPtr: CppSharedPtr) : () -> String {

    /**
     * Each call reads the price sign from the native object behind cppPtr.
     */
    override fun invoke(): String {
        return poi.getPriceSign0(cppPtr)
    }
}
