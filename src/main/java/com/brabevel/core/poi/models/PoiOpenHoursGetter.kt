/*
 * Fetches a Poi's opening schedule on demand through its getOpenHours0 call with the stored
 * pointer, and the result may be null.
 */
package com.brabevel.core.poi.models

import com.brabevel.core.map.models.PTRPoiDaySchedule
import com.brabevel.core.util.CppSharedPtr

/**
 * Internal class used by [Poi] for delegation
 */
internal class PoiOpenHoursGetter(
    private val poi: Poi,
    private val cppPtr: CppSharedPtr) : () -> PTRPoiDaySchedule? {

    override fun invoke(): PTRPoiDaySchedule? {
        return poi.getOpenHours0(cppPtr)
    }
}
