/*
 * Passed with each show request of the map and widget.
 */
package com.brabevel.core.map.views

/** How the camera reaches what the map shows next. */
enum class PTRMapAnimationType {
    none,
    standard,
    flyOver
}
