package com.brabevel.core.positioning.model

import com.brabevel.core.management.models.Level
import com.brabevel.core.util.CppSharedPtr

/** Anything that the native core places somewhere: a POI, a feature, a position. */
open class LocationAware(val cppSharedPtr: CppSharedPtr) {
    open val location: Location by lazy { getLocation0(cppSharedPtr) }

    open val level: Level?
        get() = location.level

    private external fun getLocation0(cppSharedPtr: CppSharedPtr): Location

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
