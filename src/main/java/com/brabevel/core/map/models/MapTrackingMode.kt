/*
 * Each mode carries a string resource for its name as it can be shown.
 * PathTrackingModeFocusHandler goes back to PATH_TRACKING or OUTDOOR_PATH_TRACKING, whichever the
 * tracking worker offers first.
 */
package com.brabevel.core.map.models

import androidx.annotation.StringRes
import com.brabevel.core.R

/**
 * How the camera follows the user: not at all (no position yet, or none asked), the position, the
 * position and heading, or the route of a path session indoors or outdoors.
 */
enum class MapTrackingMode(@StringRes val visibleNameResourceId: Int) {
    NOT_AVAILABLE(R.string.tracking_mode_not_available),
    NO_TRACKING(R.string.tracking_mode_no_tracking),
    LOCATION_TRACKING(R.string.tracking_mode_location),
    LOCATION_TRACKING_WITH_ROTATION(R.string.tracking_mode_location_with_rotation),
    PATH_TRACKING(R.string.tracking_mode_path),
    OUTDOOR_PATH_TRACKING(R.string.tracking_mode_outdoor_path)
}
