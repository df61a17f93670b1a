package za.co.obvelin.pointr_flutter.view

import android.app.Activity
import android.content.Context
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import za.co.obvelin.pointr_flutter.event.MapExitButtonEventHandler
import za.co.obvelin.pointr_flutter.event.MapStateEventHandler

/**
 * A factory class for creating instances of [PointrFlutterMapView].
 *
 * This factory is responsible for creating and managing instances of the map view,
 * handling the creation parameters passed from Flutter, and managing the binary messenger
 * for communication between Flutter and the native map implementation.
 *
 * @property activity The Flutter fragment activity
 * @property messenger The binary messenger for Flutter communication
 * @property mapStateEventHandler Handler for map state events
 * @property mapExitButtonEventHandler Handler for map exit button events
 */
class PointrFlutterMapViewFactory(
    private val activity: Activity,
    private val messenger: BinaryMessenger,
    private val mapStateEventHandler: MapStateEventHandler,
    private val mapExitButtonEventHandler: MapExitButtonEventHandler
) : PlatformViewFactory(
    StandardMessageCodec.INSTANCE
) {

    /**
     * Creates a new instance of [PointrFlutterMapView].
     *
     * @param context The Android context
     * @param viewId The unique identifier for the view
     * @param args The creation parameters passed from Flutter
     * @return A new instance of [PointrFlutterMapView]
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        PointrFlutterMapView(
            context = context,
            id = viewId,
            activity = activity as FlutterFragmentActivity,
            messenger = messenger,
            mapStateEventHandler = mapStateEventHandler,
            mapExitButtonEventHandler = mapExitButtonEventHandler,
            creationParams = args as Map<String, Any>?
        )
}
