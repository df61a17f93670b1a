/*
 * Embeds a native map fragment inside a Flutter platform view and connects it to Dart through a
 * method channel unique to each view. Construction reports an initial NONE state, registers this
 * object as the channel handler, builds a MapFragmentConfiguration from the creation parameters,
 * and creates the fragment with the two event handlers. The fragment goes into a
 * FragmentContainerView with a random id, under the child fragment manager of the fragment tagged
 * "flutter_fragment", either at once if the container is attached or when attachment happens.
 * Channel calls are routed by name to handlers that forward to the fragment and turn
 * PointrException into channel errors. dispose detaches the handler and removes the fragment.
 */
package za.co.obvelin.pointr_flutter.view

import android.content.Context
import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.platform.PlatformView
import java.util.Random
import za.co.obvelin.pointr_flutter.enums.MapViewState
import za.co.obvelin.pointr_flutter.event.MapExitButtonEventHandler
import za.co.obvelin.pointr_flutter.event.MapStateEventHandler
import za.co.obvelin.pointr_flutter.fragment.MapFragmentConfiguration
import za.co.obvelin.pointr_flutter.fragment.PointrException
import za.co.obvelin.pointr_flutter.fragment.PointrMapFragment

/**
 * A [PlatformView] implementation that displays the Pointr map.
 *
 * This view serves as a bridge between Flutter and the native Pointr map SDK,
 * providing functionality to:
 * - Display the Pointr map with configurable settings
 * - Handle method calls from Flutter
 * - Send state and exit button events back to Flutter
 *
 * @param context The Android context
 * @param id The unique identifier for this view
 * @param activity The Flutter fragment activity
 * @param messenger The binary messenger for Flutter communication
 * @param mapStateEventHandler Handler for map state events
 * @param mapExitButtonEventHandler Handler for map exit button events
 * @param creationParams Map containing configuration parameters for the map
 */
class PointrFlutterMapView(
    context: Context,
    id: Int,
    activity: FlutterFragmentActivity,
    messenger: BinaryMessenger,
    mapStateEventHandler: MapStateEventHandler,
    mapExitButtonEventHandler: MapExitButtonEventHandler,
    creationParams: Map<String, Any>?
) : PlatformView, MethodCallHandler {
    /**
     * Kept as fields so handleGetState can read the current state and so both handlers can be
     * passed to the fragment.
     */
    private val mapStateEventHandler: MapStateEventHandler
    private val mapExitButtonEventHandler: MapExitButtonEventHandler

    private val methodChannel: MethodChannel
    private val view: FragmentContainerView
    /**
     * Created once per view; every channel handler forwards to it, and dispose removes it if it
     * was added.
     */
    internal val pointrMapFragment: PointrMapFragment

    init {
        this.mapStateEventHandler = mapStateEventHandler
        // Emitted before the fragment exists, so listeners on this handler start from NONE for a
        // new view.
        mapStateEventHandler.sinkEvent(MapViewState.NONE)
        this.mapExitButtonEventHandler = mapExitButtonEventHandler

        // Suffixing the platform view id gives each map its own channel; for example, view id 3
        // listens on CHANNEL_NAME followed by "_3", so a Dart call reaches only the matching view.
        val uniqueChannelName = "${CHANNEL_NAME}_$id"
        methodChannel = MethodChannel(messenger, uniqueChannelName)
        methodChannel.setMethodCallHandler(this)

        // Each key read here and below must be present with the expected type, because an absent
        // key yields null and the non-null casts throw during construction.
        val buildingId = creationParams?.get("buildingId") as Int
        val configuration = MapFragmentConfiguration(buildingId)
        if (creationParams != null) {
            configuration.isLocationEnabled = creationParams["isLocationEnabled"] as Boolean
            configuration.isSearchEnabled = creationParams["isSearchEnabled"] as Boolean
            configuration.isRouteSummaryEnabled = creationParams["isRouteSummaryEnabled"] as Boolean
            configuration.isRouteHeaderViewEnabled = creationParams["isRouteHeaderViewEnabled"] as Boolean
            configuration.isBuildingLevelSelectorEnabled = creationParams["isBuildingLevelSelectorEnabled"] as Boolean
            configuration.isLoadingViewEnabled = creationParams["isLoadingViewEnabled"] as Boolean
            configuration.isPathFindingEnabled = creationParams["isPathFindingEnabled"] as Boolean
            configuration.isPoiDetailViewEnabled = creationParams["isPoiDetailViewEnabled"] as Boolean
            configuration.isLocationEnabled = creationParams["isLocationEnabled"] as Boolean
            configuration.isMapTrackingModeButtonEnabled = creationParams["isMapTrackingModeButtonEnabled"] as Boolean
            configuration.isJoystickEnabled = creationParams["isJoystickEnabled"] as Boolean

        }
        // The fragment gets the same handler instances, so events it raises go through the
        // handlers this view also reads from.
        pointrMapFragment = PointrMapFragment.newInstance(
            configuration, this.mapStateEventHandler,
            this.mapExitButtonEventHandler
        )

        // Fragment transactions target a container by view id, so the container needs an id before
        // replace is called.
        val generatedId = Random().nextInt()
        this.view = FragmentContainerView(context).apply {
            this.id = generatedId
        }

        // The container must be in the window hierarchy for the fragment manager to find it by id,
        // so the commit happens now only if it is already attached; otherwise it waits for the
        // listener below.
        val androidView: View = this.view
        if (ViewCompat.isAttachedToWindow(androidView)) {
            // The map becomes a child of the fragment tagged "flutter_fragment"; if no such
            // fragment is found, nothing is committed and the container stays empty.
            val fragment: Fragment? =
                activity.supportFragmentManager.findFragmentByTag("flutter_fragment")
            fragment?.let {
                val fragmentManager = it.childFragmentManager
                val transaction = fragmentManager.beginTransaction()
                // replace clears any fragment already in that container before adding the map.
                transaction.replace(androidView.id, pointrMapFragment)
                transaction.commit()
            }
        } else {
            // Add the fragment once the view is attached to the window
            androidView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    // Removing the listener first means the commit happens at most once, even if
                    // the view is detached and attached again.
                    androidView.removeOnAttachStateChangeListener(this)
                    val fragment: Fragment? =
                        activity.supportFragmentManager.findFragmentByTag("flutter_fragment")
                    fragment?.let {
                        val fragmentManager = it.childFragmentManager
                        val transaction = fragmentManager.beginTransaction()
                        transaction.replace(view.id, pointrMapFragment)
                        transaction.commit()
                    }
                }

                // Detaching needs no action here; removal of the fragment is left to dispose.
                override fun onViewDetachedFromWindow(view: View) {}
            })
        }
    }

    /**
     * Returns the container that Flutter embeds; the fragment's own view is placed inside it by
     * the transaction.
     */
    override fun getView(): View {
        return view
    }

    /**
     * Handles method calls from the Flutter side.
     * This method is called when Flutter invokes a method on this view's method channel.
     *
     * @param call The method call from Flutter
     * @param result The result object to send back to Flutter
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        // Unknown method names get notImplemented, which the Dart caller receives as a
        // MissingPluginException.
        when (call.method) {
            METHOD_NAVIGATE_TO_SHARED_LOCATION -> handleNavigateToSharedLocation(result)
            METHOD_HAS_SHARED_LOCATION -> handleHasSharedLocation(result)
            METHOD_SHOW_POI_DETAILS -> handleShowPoiDetails(call, result)
            METHOD_NAVIGATE_TO_POI -> handleNavigateToPoi(call, result)
            METHOD_NAVIGATE_TO_LOCATION -> handleNavigateToLocation(call, result)
            METHOD_GET_STATE -> handleGetState(result)
            else -> result.notImplemented()
        }
    }

    private fun handleGetState(result: Result) {
        // Answers from the state held by the event handler rather than by querying the fragment.
        result.success(mapStateEventHandler.currentState.toString())
    }

    private fun handleShowPoiDetails(call: MethodCall, result: Result) {
        val poiIdentifier = call.argument<String>("poiIdentifier")
        // Both null and empty are rejected before the fragment is touched; for example, an
        // argument of "" yields MISSING_POI_ID.
        if (poiIdentifier.isNullOrEmpty()) {
            result.error("MISSING_POI_ID", "poiIdentifier is required", null)
            return
        }

        try {
            pointrMapFragment.showPoiDetails(poiIdentifier)
            result.success(null)
        } catch (e: PointrException) {
            // The exception's code and message become the Flutter error fields; other exception
            // types are not caught here.
            result.error(e.code, e.message, null)
        }
    }

    private fun handleNavigateToPoi(call: MethodCall, result: Result) {
        val poiIdentifier = call.argument<String>("poiIdentifier")
        if (poiIdentifier.isNullOrEmpty()) {
            result.error("MISSING_POI_ID", "poiIdentifier is required", null)
            return
        }

        try {
            // Same validation and error mapping as handleShowPoiDetails, with only the fragment
            // call differing.
            pointrMapFragment.navigateToPoi(poiIdentifier)
            result.success(null)
        } catch (e: PointrException) {
            result.error(e.code, e.message, null)
        }
    }

    private fun handleNavigateToSharedLocation(result: Result) {
        try {
            // Takes no arguments; success is reported only when the fragment call returns without
            // a PointrException.
            pointrMapFragment.navigateToSharedLocation()
            result.success(null)
        } catch (e: PointrException) {
            result.error(e.code, e.message, null)
        }
    }

    private fun handleHasSharedLocation(result: Result) {
        try {
            // The Boolean from the fragment is passed straight back to Dart.
            val hasLocation = pointrMapFragment.hasSharedLocation()
            result.success(hasLocation)
        } catch (e: PointrException) {
            result.error(e.code, e.message, null)
        }
    }

    private fun handleNavigateToLocation(call: MethodCall, result: Result) {
        val lat = call.argument<Double?>("lat")
        val lon = call.argument<Double?>("lon")
        val levelIndex = call.argument<Int?>("levelIndex")

        // All three must be present; for example, lat and lon without levelIndex give
        // INVALID_LOCATION and the fragment is not called.
        if (lat != null && lon != null && levelIndex != null) {
            try {
                pointrMapFragment.navigateToLocation(lat, lon, levelIndex)
                result.success(null)
            } catch (e: PointrException) {
                result.error(e.code, e.message, null)
            }
        } else {
            result.error("INVALID_LOCATION", "invalid location received", null)
        }
    }

    /**
     * CHANNEL_NAME is the prefix combined with the view id in init; the other channel names and
     * VIEW_TYPE_ID are not read by this class.
     */
    companion object {
        const val CHANNEL_NAME =
            "za.co.obvelin.plugins/pointr_flutter/pointr_flutter_map"
        const val CHANNEL_EVENT_MAP_STATE_NAME =
            "za.co.obvelin.plugins/pointr_flutter/events/pointr_flutter_map/state"
        const val CHANNEL_EVENT_MAP_EXIT_BUTTON =
            "za.co.obvelin.plugins/pointr_flutter/events/pointr_flutter_map/button/exit"
        const val VIEW_TYPE_ID: String = "pointr_flutter_map"

        // Method constants
        const val METHOD_NAVIGATE_TO_SHARED_LOCATION = "navigateToSharedLocation"
        const val METHOD_HAS_SHARED_LOCATION = "hasSharedLocation"
        const val METHOD_SHOW_POI_DETAILS = "showPoiDetails"
        const val METHOD_NAVIGATE_TO_POI = "navigateToPoi"
        const val METHOD_NAVIGATE_TO_LOCATION = "navigateToLocation"
        const val METHOD_GET_STATE = "getState"
    }

    override fun dispose() {
        // Clearing the handler first stops further Dart calls from reaching a fragment that is
        // being removed.
        methodChannel.setMethodCallHandler(null)
        // The isAdded check skips removal when no transaction ever added the fragment;
        // commitAllowingStateLoss lets removal go ahead after the activity has saved its state,
        // where commit would throw.
        if (pointrMapFragment.isAdded) {
            pointrMapFragment.parentFragmentManager.beginTransaction().remove(pointrMapFragment).commitAllowingStateLoss()
        }
    }
}
