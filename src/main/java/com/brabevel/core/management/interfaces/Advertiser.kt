/*
 * Takes listeners as Any, so each implementation decides which types it accepts.
 */
package com.brabevel.core.management.interfaces

/** Something that listeners can be added to and removed from. */
interface Advertiser {
    fun addListener(listener: Any)

    fun removeListener(listener: Any)
}
