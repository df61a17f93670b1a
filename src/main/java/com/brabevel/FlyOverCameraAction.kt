/*
 * Callback for a preceding step that either passes its error on or starts a fly-over. On success
 * it queues a camera request aimed at the bounds' centre, with a fixed 55-degree pitch and the
 * given zoom.
 */
package com.brabevel

import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.brabevel.core.map.helpers.PTRCameraUpdate
import com.brabevel.core.map.helpers.PTRCameraUpdateRequest
import com.brabevel.core.map.models.CameraRequestType
import com.brabevel.core.map.views.PTRMapFragment

internal class FlyOverCameraAction(
  private val bounds: LatLngBounds, private val zoom: Double, private val callback: (String?) -> Unit
) : (String?) -> Unit {

  override fun invoke(error: String?) {
    // A non-null error is forwarded unchanged and no camera request is made.
    if (error != null) {
      callback(error)
    } else {
      val cameraRequest = PTRCameraUpdateRequest(
        PTRCameraUpdate(
          heading = PTRMapFragment.getFlyOverAnimationHeading(),
          target = bounds.center,
          pitch = 55.0,
          zoom = zoom
        ),
        CameraRequestType.FlyOver,
        callback
      )
      // On success the callback travels inside the request and is not invoked here.
      CameraManager.enqueueRequest(cameraRequest)
    }
  }
}
