/*
 * Exposes MapFocusController's companion object as a single value.
 */
package com.brabevel

/**
 * Holds MapFocusController's companion, which builds the building and level filters of map layers.
 */
object MapFocusControllerHolder {
    val mapFocusController = MapFocusController
}
