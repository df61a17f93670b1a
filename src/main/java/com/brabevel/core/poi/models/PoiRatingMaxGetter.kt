package com.brabevel.core.poi.models

import com.brabevel.core.util.CppSharedPtr

/**
 * Internal class used by [Poi] for delegation
 */
internal class PoiRatingMaxGetter(
    private val poi: Poi,
    private val cppPtr: CppSharedPtr) : () -> Float? {

    /**
     * Each call reads the maximum rating from the native object behind cppPtr.
     */
    override fun invoke(): Float? {
        return poi.getRatingMax0(cppPtr)
    }
}
