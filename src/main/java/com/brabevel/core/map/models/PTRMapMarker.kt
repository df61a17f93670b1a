/*
 * Places an Android View on a Mapbox map as a MarkerView at a fixed coordinate, and shifts its
 * screen position by an offset given in dp. Visibility depends on floor and zoom:
 * handleLevelChange records the latest level in currentLevel, and handleZoomChange reuses it, so a
 * zoom check still hides a marker that is on another floor. setVisible and the position listener
 * share viewShown.
 */
package com.brabevel.core.map.models

import android.graphics.PointF
import android.view.View
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.plugins.markerview.MarkerView
import com.brabevel.core.management.models.Level
import java.util.UUID

/**
 * Equality and hashing use only id, so two markers with the same id are equal even if their
 * coordinates differ.
 */
class PTRMapMarker(
        val id: String = UUID.randomUUID().toString(),
        val latitude: Double,
        val longitude: Double,
        val maxZoomLevel: Double = 24.0,
        val minZoomLevel: Double = 0.0,
        val level: Level? = null,
        val view: View,
        var offsetX: Float = 0f,
        var offsetY: Float = 0f
) {
    private var viewShown = false
    private var currentLevel: Level? = null

    internal val markerView: MarkerView

    private val density: Float

    init {
        markerView = MarkerView(LatLng(latitude, longitude), view)
        // The density converts offsets from dp to pixels; for example, offsetX 10 at density 2.0
        // moves the view 20 px.
        density = view.resources.displayMetrics.density

        // The PointF returned here replaces the position that MarkerView computed.
        markerView.setOnPositionUpdateListener {
            transformPosition(this, it)
        }
    }

    // Shows the hidden view on its first position update and applies the density-scaled offset.
    private fun transformPosition(marker: PTRMapMarker, position: PointF): PointF {
        // viewShown makes this one-shot: once the view has been shown, or a level or zoom check
        // has set its visibility, later updates leave a hidden view hidden, so setVisible(false)
        // sticks.
        if (marker.view.visibility == View.GONE && !marker.viewShown) {
            marker.view.visibility = View.VISIBLE
            marker.viewShown = true
        }

        return PointF(
                position.x + marker.offsetX * marker.density,
                position.y + marker.offsetY * marker.density
        )
    }

    override fun equals(other: Any?): Boolean {
        return if (other !is PTRMapMarker) {
            false
        } else id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    fun isVisible(): Boolean {
        return view.visibility == View.VISIBLE
    }

    internal fun handleLevelChange(level: Level) {
        // A marker with no level ignores level changes and never records currentLevel.
        val markerLevel = this.level ?: return
        this.currentLevel = level

        // Both the index and the building identifier must match; two null buildings count as the
        // same.
        val sameLevel = level.index == markerLevel.index &&
                level.building?.internalIdentifier == markerLevel.building?.internalIdentifier

        setVisible(sameLevel)
    }

    internal fun handleZoomChange(currentZoomLevel: Double) {
        // Both bounds are inclusive, so zoom 24.0 with the default maximum of 24.0 still shows the
        // marker.
        val sameZoomLevel = currentZoomLevel <= maxZoomLevel && minZoomLevel <= currentZoomLevel

        val markerLevel = this.level
        val currentLevel = this.currentLevel
        // Until a level change has been handled, currentLevel is null and only zoom decides.
        val sameLevel = if (markerLevel == null || currentLevel == null) {
            true
        } else markerLevel.index == currentLevel.index &&
                markerLevel.building?.internalIdentifier == currentLevel.building?.internalIdentifier

        setVisible(sameZoomLevel && sameLevel)
    }

    fun setVisible(value: Boolean) {
        viewShown = true
        if (value) {
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        }
    }
}
