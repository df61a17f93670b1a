/*
 * Wraps a native feature through the shared pointer, as Feature does. text starts empty and is
 * open for subclasses to override.
 */
package com.brabevel.core.map.models

import com.brabevel.core.geojson.Feature
import com.brabevel.core.util.CppSharedPtr

/** A feature that the map can show as a marker, with a text. */
open class PTRMapViewMarker(cppSharedPtr: CppSharedPtr) : Feature(cppSharedPtr) {
    open var text: String = ""

    /** Whether its symbol may overlap others; null leaves it to the map's default layer. */
    var shouldAllowOverlap: Boolean? = null
}
