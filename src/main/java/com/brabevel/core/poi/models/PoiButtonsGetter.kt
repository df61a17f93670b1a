/*
 * Supplies a Poi's detail buttons on demand by passing the stored native pointer to the Poi's
 * getButtons0 call.
 */
package com.brabevel.core.poi.models

import com.brabevel.core.map.models.PoiDetailButton
import com.brabevel.core.util.CppSharedPtr

/**
 * Internal class used by [Poi] for delegation
 */
internal class PoiButtonsGetter(
    private val poi: Poi,
    private val cppPtr: CppSharedPtr) : () -> List<PoiDetailButton> {

    override fun invoke(): List<PoiDetailButton> {
        return poi.getButtons0(cppPtr)
    }
}
