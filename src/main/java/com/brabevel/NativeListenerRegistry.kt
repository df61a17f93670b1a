/*
 * Maps public listeners to the native listener handles created for them on one native object.
 * Adding creates a native listener once per listener and stores its handle. Removing drops the
 * entry and has the subclass detach that handle natively. Both paths are synchronized on the
 * instance.
 */
package com.brabevel

import android.util.ArrayMap
import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.interfaces.Advertiser
import com.brabevel.core.util.CppSharedPtr

abstract class NativeListenerRegistry<T : PTRListener>(
  @JvmField val nativeRef: CppSharedPtr
): Advertiser {
  /**
   * A listener whose native creation returns null is never stored, so a later add tries again.
   */
  private val listeners = ArrayMap<PTRListener, CppSharedPtr>()

  @Synchronized
  fun registerListener(listener: PTRListener) {
    if (!listeners.containsKey(listener)) {
      createNativeListener(nativeRef, listener)?.let { listeners[listener] = it }
    }
  }

  override fun addListener(listener: Any) {
    // Objects that are not PTRListener make the cast throw ClassCastException.
    registerListener(listener as PTRListener)
  }

  @Synchronized
  fun unregisterListener(listener: PTRListener) {
    listeners.remove(listener)?.let { ptr ->
      removeListener0(nativeRef, ptr)
    }
  }

  override fun removeListener(listener: Any) {
    unregisterListener(listener as PTRListener)
  }

  /**
   * The cast to the erased T is unchecked at run time, so a listener of the wrong subtype fails
   * only where it is used as T.
   */
  @Suppress("UNCHECKED_CAST")
  protected fun createNativeListener(
    nativeRef: CppSharedPtr, publicListener: PTRListener
  ): CppSharedPtr? = registerListener(nativeRef, publicListener as T)

  /** Creates the native listener that calls the public one; subclasses give [a] or this a body. */
  open fun registerListener(nativeRef: CppSharedPtr, listener: T): CppSharedPtr? = a(nativeRef, listener)

  open fun a(nativeRef: CppSharedPtr, listener: T): CppSharedPtr =
    throw UnsupportedOperationException("No native listener for ${listener.javaClass.name}")

  /**
   * Called only for registered listeners, after their entry has already left the map.
   */
  protected abstract fun removeListener0(nativeRef: CppSharedPtr, listenerToRemove: CppSharedPtr)
}
