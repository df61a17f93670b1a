/*
 * Reacts to a fully rendered frame outside a camera update by cancelling the tile-load timeout,
 * detaching itself and calling the callback with null.
 */
package com.brabevel.core.map.views

import com.mapbox.mapboxsdk.maps.MapView
import com.brabevel.CameraManager

class FrameRenderedListener(
        private val fragment: PTRMapFragment,
        private val callback: ((Nothing?) -> Unit)?
) : MapView.OnDidFinishRenderingFrameListener {

    override fun onDidFinishRenderingFrame(fully: Boolean) {

        // Other frames are ignored and the listener stays attached.
        if (fully && !CameraManager.updateInProgress.get()) {

            fragment.loadTileTimeoutRunner?.cancel(true)

            // Detach listener from MapView
            // to prevent it being triggered more than once
            fragment.mapView?.removeOnDidFinishRenderingFrameListener(this)

            callback?.invoke(null)
        }
    }
}
