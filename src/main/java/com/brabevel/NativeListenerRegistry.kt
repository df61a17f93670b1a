package com.brabevel

import android.util.ArrayMap
import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.interfaces.Advertiser
import com.brabevel.core.util.CppSharedPtr

/**
 * Keeps one native listener per public listener, so native registration and removal stay paired.
 */
abstract class NativeListenerRegistry(
  @JvmField val nativeRef: CppSharedPtr
): Advertiser {
  private val listeners = ArrayMap<PTRListener, CppSharedPtr>()

  @Synchronized
  fun registerListener(listener: PTRListener) {
    // Registering the same listener twice is a no-op, so no second native listener is created.
    if (!listeners.containsKey(listener)) {
      listeners[listener] = createNativeListener(nativeRef, listener)
    }
  }

  override fun addListener(listener: Any) {
    // Anything that is not a PTRListener throws ClassCastException here.
    registerListener(listener as PTRListener)
  }

  @Synchronized
  fun unregisterListener(listener: PTRListener) {
    // Native removal runs only for a listener that was registered.
    listeners.remove(listener)?.let { ptr ->
      removeListener0(nativeRef, ptr)
    }
  }

  override fun removeListener(listener: Any) {
    unregisterListener(listener as PTRListener)
  }

  protected abstract fun createNativeListener(
    nativeRef: CppSharedPtr, publicListener: PTRListener
  ): CppSharedPtr

  protected abstract fun removeListener0(nativeRef: CppSharedPtr, listenerToRemove: CppSharedPtr)
}
