package com.brabevel.core.util.internal

import com.brabevel.core.util.PTRAdvertiserImpl

/** This value, or the fallback's when it is null. */
infix fun <T> T?.orElse(fallback: () -> T): T = this ?: fallback()

/** Hands the event to every listener of the advertiser, in the order they were added. */
fun <T> PTRAdvertiserImpl<T>.advertise(action: (T) -> Unit) {
    listeners.forEach(action)
}
