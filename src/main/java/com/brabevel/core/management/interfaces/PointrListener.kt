/*
 * A fun interface, so Kotlin callers may pass a lambda.
 */
package com.brabevel.core.management.interfaces

import com.brabevel.core.management.Pointr

fun interface PointrListener {
    fun onStateUpdated(state: Pointr.State)
}
