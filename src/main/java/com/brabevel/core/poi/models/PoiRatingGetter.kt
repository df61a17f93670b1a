package com.brabevel.core.poi.models

import com.brabevel.core.util.CppSharedPtr

/**
 * Internal class used by [Poi] for delegation
 */
internal class PoiRatingGetter(
    private val poi: Poi,
    private val cppPtr: CppSharedPtr) : () -> Float? {

    /**
     * Each call reads the rating from the native object behind cppPtr.
     */
    override fun invoke(): Float? {
        return poi.getRating0(cppPtr)
    }
}
