/*
 * Wraps a native object held through CppSharedPtr. The support check and the guidance start are
 * external calls that receive that pointer. The native side reports availability through the
 * private callback, which passes it on to the registered listeners.
 */
package com.brabevel.core.ar

import com.brabevel.core.management.PTRListener
import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.util.CppSharedPtr
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Augmented-reality guidance: whether the device supports AR, whether the core can guide the user in
 * AR now (its listeners hear each change), and the start of that guidance.
 */
class ArController(private val cppSharedPtr: CppSharedPtr) {
    interface Listener : PTRListener {
        fun onArGuidanceAvailabilityChanged(isAvailable: Boolean)
    }

    /**
     * The list is copy-on-write, so the callback iterates a snapshot and a listener may remove
     * itself while being notified. addIfAbsent keeps each listener only once.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    val isARSupported: Boolean
        get() = isARSupported0(cppSharedPtr)

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Opens the AR guidance, to [destination] when one is given. */
    fun startArGuidance(destination: LocationAware?) {
        startArGuidance0(cppSharedPtr, destination)
    }

    /** Called by the core when AR guidance becomes available or unavailable. */
    private fun onGuidanceAvailabilityChanged(isAvailable: Boolean) {
        listeners.forEach { it.onArGuidanceAvailabilityChanged(isAvailable) }
    }

    private external fun isARSupported0(cppSharedPtr: CppSharedPtr): Boolean

    private external fun startArGuidance0(cppSharedPtr: CppSharedPtr, destination: LocationAware?)

    companion object {
        // Runs during the class's static initialisation, so the native library is loaded before
        // any external function can be called.
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
