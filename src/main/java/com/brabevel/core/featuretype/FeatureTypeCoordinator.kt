package com.brabevel.core.featuretype

import com.brabevel.NativeListenerRegistry
import com.brabevel.core.management.PTRListener
import com.brabevel.core.util.CppSharedPtr

/**
 * [FeatureTypeCoordinator] checks natively whether a type code belongs to a given class of feature types,
 * and notifies its listeners when the feature types change.
 */
open class FeatureTypeCoordinator(nativeRef: CppSharedPtr) : NativeListenerRegistry<PTRListener>(nativeRef) {
    interface Listener : PTRListener {
        fun onFeatureTypeCoordinatorFeatureTypesChanged()
    }

    /**
     * The companion is set up with this class, so the native library is loaded before any external
     * method here can run.
     */
    companion object {
        init {
            // Load the native library
            System.loadLibrary("multiplatform")
        }
    }

    external fun isOfClass0(nativeRef: CppSharedPtr, typeCode: String, classType: Int): Boolean

    /**
     * A PTRListener that is not a FeatureTypeCoordinator.Listener fails the cast with
     * ClassCastException before reaching native code.
     */
    public final override fun a(nativeRef: CppSharedPtr, listener: PTRListener) = addListener0(nativeRef, listener as FeatureTypeCoordinator.Listener)
    protected open external fun addListener0(nativeRef: CppSharedPtr, listener: FeatureTypeCoordinator.Listener): CppSharedPtr
    override external fun removeListener0(nativeRef: CppSharedPtr, listenerWrapper: CppSharedPtr)
}
