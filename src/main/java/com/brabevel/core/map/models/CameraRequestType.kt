/*
 * Each PTRCameraUpdateRequest carries one of these to CameraManager's queue.
 */
package com.brabevel.core.map.models

/** How CameraManager moves the camera for a request. */
enum class CameraRequestType {
    Ease,
    Animate,
    Move,
    Tracking,
    FlyOver
}
