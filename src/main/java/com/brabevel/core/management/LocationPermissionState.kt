/*
 * Grades location access: none, foreground only, or background as well.
 */
package com.brabevel.core.management

enum class LocationPermissionState {
    Denied,
    WhileInUse,
    Always
}
