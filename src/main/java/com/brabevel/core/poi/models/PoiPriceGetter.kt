package com.brabevel.core.poi.models

import com.brabevel.core.util.CppSharedPtr

/**
 * Internal class used by [Poi] for delegation
 */
internal class PoiPriceGetter(
    private val poi: Poi,
    private val cppPtr: CppSharedPtr) : () -> Int? {

    /**
     * Each call reads the price from the native object behind cppPtr.
     */
    override fun invoke(): Int? {
        return poi.getPrice0(cppPtr)
    }
}
