/*
 * Bridges platform connectivity changes into a native network coordinator. Construction hands the
 * coordinator a new NetworkService. start and stop register and unregister this listener with the
 * proxy, and an atomic flag makes a repeated start or stop log a message and do nothing.
 */
package com.brabevel.core.connectivity

import com.brabevel.NetworkProxy
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.util.CppSharedPtr
import java.util.concurrent.atomic.AtomicBoolean

class NetworkCoordinator(
    private val cppNetworkCoordinator: CppSharedPtr,
    private val networkProxy: NetworkProxy
) :
    NetworkProxy.Listener {
    private val started = AtomicBoolean(false)

    init {
        setNetworkService0(cppNetworkCoordinator, NetworkService().cppSharedPtr)
    }

    fun start() {
        if (!started.compareAndSet(false, true)) {
            Plog.v("${NetworkCoordinator::class.java} is already started")
            return
        }
        networkProxy.start(this)
    }

    fun stop() {
        if (!started.compareAndSet(true, false)) {
            Plog.v("${NetworkCoordinator::class.java} is already stopped")
            return
        }
        networkProxy.stop(this)
    }

    /**
     * Every reported change is forwarded to native code as it arrives, with no filtering of
     * repeated values.
     */
    override fun onConnectionStateChange(isNetworkAvailable: Boolean) {
        Plog.v("Connection state change. New isNetworkAvailable = $isNetworkAvailable")
        setHasInternet0(cppNetworkCoordinator, isNetworkAvailable)
    }

    private external fun setHasInternet0(cppNetworkCoordinator: CppSharedPtr, hasNetwork: Boolean)
    private external fun setNetworkService0(
        cppNetworkCoordinator: CppSharedPtr,
        cppNetworkService: CppSharedPtr
    )

    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
