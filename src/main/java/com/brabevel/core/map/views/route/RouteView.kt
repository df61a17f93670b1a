/*
 * Shows the route while it is followed. show clears the header, fills it from the path's first
 * direction when there is one, and fills the footer with the remaining distance and time. While
 * navigation runs, updatePath and updateLiveDirection refresh the footer and the header
 * separately. routeText is shared with RouteSummaryView, so both views format a path's distance
 * and walking time the same way.
 */
package com.brabevel.core.map.views.route

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.annotation.StringRes
import com.brabevel.RouteViewBinding
import com.brabevel.core.R
import com.brabevel.core.management.PTRListener
import com.brabevel.core.map.models.PoiDetailsModel
import com.brabevel.core.map.models.events_listeners.PathFindingEventsListener
import com.brabevel.core.pathfinding.model.LiveDirection
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.model.PathDirectionType
import com.brabevel.core.util.PTRAdvertiserImpl
import com.brabevel.core.util.Utils
import com.brabevel.core.util.internal.advertise
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * The route being followed: the direction to follow now (header), what remains of the route and the
 * button that ends it (footer). Shown while a path session runs.
 */
class RouteView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val binding = RouteViewBinding.inflate(LayoutInflater.from(context), this)
    var advertiser: WeakReference<PTRAdvertiserImpl<PTRListener>>? = null

    init {
        binding.routeEndButton.setOnClickListener {
            // The view doesn't hide itself here; ending the route is left to the
            // PathFindingEventsListener.
            advertiser?.get()?.advertise { (it as? PathFindingEventsListener)?.onRouteViewCancelClicked(this) }
        }
    }

    /** The route of a session that has just started, with its first direction. */
    fun show(path: Path?) {
        // Cleared first, so a null path or one with no directions leaves no direction of an
        // earlier route behind.
        binding.routeHeaderView.text = ""
        // The first direction's distanceInMeters is used as the distance to it, so a first step 12
        // m away shows 12 m in the header.
        path?.directions?.firstOrNull()?.let { updateLiveDirection(LiveDirection(it.distanceInMeters, it)) }
        updatePath(path)
        binding.routeContainer.visibility = VISIBLE
    }

    fun hide() {
        binding.routeContainer.visibility = GONE
    }

    fun updatePath(path: Path?) {
        // A null path leaves the footer empty.
        binding.routeRemainingText.text = path?.let { routeText(context, it) }.orEmpty()
    }

    /**
     * The header is the direction's name and the locale-formatted distance, put into the
     * route_direction format string.
     */
    fun updateLiveDirection(liveDirection: LiveDirection) {
        binding.routeHeaderView.text = context.getString(
            R.string.route_direction,
            context.getString(directionName(liveDirection.direction.directionType)),
            Utils.convertDistanceByLocale(liveDirection, context)
        )
    }

    @StringRes
    private fun directionName(type: PathDirectionType): Int = when (type) {
        PathDirectionType.TurnLeft -> R.string.route_direction_turn_left
        PathDirectionType.TurnRight -> R.string.route_direction_turn_right
        PathDirectionType.LevelUp -> R.string.route_direction_level_up
        PathDirectionType.LevelDown -> R.string.route_direction_level_down
        PathDirectionType.EnterBuilding -> R.string.route_direction_enter_building
        PathDirectionType.ExitBuilding -> R.string.route_direction_exit_building
        PathDirectionType.Arrive -> R.string.route_direction_arrive
    }
}

/** A route's distance and walking time (at [PoiDetailsModel.WALKING_SPEED], as the POI details count it). */
internal fun routeText(context: Context, path: Path): String = context.getString(
    R.string.route_distance_and_time,
    Utils.convertDistanceByLocale(path, context),
    Utils.convertDurationInSecondsToText((path.walkingDistance / PoiDetailsModel.WALKING_SPEED).roundToInt())
)
