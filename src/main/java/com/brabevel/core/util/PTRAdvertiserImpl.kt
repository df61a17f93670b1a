package com.brabevel.core.util

import com.brabevel.core.management.interfaces.Advertiser
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps listeners of type [T]; `advertise` hands an event to each of them. */
open class PTRAdvertiserImpl<T> : Advertiser {
    internal val listeners = CopyOnWriteArrayList<T>()

    @Suppress("UNCHECKED_CAST")
    override fun addListener(listener: Any) {
        listeners.addIfAbsent(listener as T)
    }

    @Suppress("UNCHECKED_CAST")
    override fun removeListener(listener: Any) {
        listeners.remove(listener as T)
    }
}
