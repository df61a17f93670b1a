/*
 * Opens the example host's map widget for a test and gives helpers to drive and read it. The
 * helpers run script lines, feed positions, lay out the view, and read texts, path points,
 * features and dialogs. Most work is posted to the main looper, so helpers end with settle, which
 * advances the looper in 50 ms steps with short real sleeps for background threads. Init keeps a
 * fixed order: plugin init creates the SDK, content loads, the location timeout is set, then the
 * map is created and found in the fragment tree. reset must run after each test.
 */
package com.brabevel.core

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brabevel.CameraManager
import com.brabevel.core.management.Pointr
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.map.views.PTRMapWidgetFragment
import com.brabevel.core.map.views.helper_views.PTRDialog
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import example.ExampleHost
import java.util.concurrent.TimeUnit
import nativecore.NativeCore
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import za.co.obvelin.pointr_flutter.fragment.PointrMapFragment

/**
 * The example host's map view of a building (10 unless given), every component enabled, behind the
 * licence check with [content] loaded (none: the licence stays refused); a route waits a second
 * for a position.
 */
class TestWidget(buildingId: Int = 10, content: String? = TestSdk.campus) {
    /**
     * Everything the host prints, appended by its callback; it is cleared before a command so only
     * that command's output is returned.
     */
    val lines = mutableListOf<String>()
    val host = ExampleHost { lines.add(it) }
    val widget: PTRMapWidgetFragment
    val map: PTRMapFragment get() = widget.mapFragment!!
    val mapboxMap: MapboxMap get() = map.mapBoxMap!!.get()!!
    val binding get() = widget.mapWidgetBinding!!

    init {
        host.run("""plugin init {"licenseKey":"key-1","environment":"qa"}""")
        content?.let(NativeCore::runBehindLicenceCheck)
        // Runs after plugin init, because getPointr()!! throws before the SDK exists. It shortens
        // the wait for location data to 1 s before the map is created.
        Pointr.getPointr()!!.configurationManager.globalConfiguration.userInterfaceConfiguration.mapWidgetLocationDataTimeoutInSeconds = 1
        // Builds one JSON suffix, for example "Location" becomes ,"isLocationEnabled":true, which
        // is appended after isJoystickEnabled in the create command.
        val flags = listOf("Location", "Search", "RouteSummary", "RouteHeaderView", "BuildingLevelSelector", "LoadingView",
            "PathFinding", "PoiDetailView", "MapTrackingModeButton").joinToString("") { ""","is${it}Enabled":true""" }
        // Drops the init output, so lines holds only what map create prints.
        lines.clear()
        host.run("""map create {"buildingId":$buildingId,"isJoystickEnabled":false$flags}""")
        // The map fragment must be the only child of the fragment tagged flutter_fragment;
        // single() throws if there are none or several.
        widget = (host.activity.supportFragmentManager.findFragmentByTag("flutter_fragment")!!
            .childFragmentManager.fragments.single() as PointrMapFragment).mapWidget!!
        layOut()
    }

    /** Runs a script line and gives what the host printed, once the widget has acted on it. */
    fun run(line: String): List<String> {
        lines.clear()
        host.run(line)
        layOut()
        return lines.toList()
    }

    /** Lets background work and posted bindings finish, then lays the widget out as a window would. */
    fun layOut(millis: Long = 1500) {
        settle(millis)
        val root = widget.requireView()
        // An exact 1080×1920 measure gives views whose sizes depend on layout, such as a bottom
        // sheet's peek height, real values.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        settle(300)
    }

    /** The texts that the user sees in the view, in layout order. */
    fun texts(view: View): List<String> = when {
        // Hidden views and their children add nothing, and empty texts are dropped, so blank
        // labels never appear in the list.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter(String::isNotEmpty)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun feed(lat: Double, lon: Double, building: Int? = 10, level: Int? = 0) {
        // A null building and level place the user outdoors; the 500 ms settle lets the widget
        // react to the new position.
        NativeCore.feedPosition(lat, lon, building, level)
        settle(500)
    }

    fun features(sourceId: String): List<Feature> =
        (mapboxMap.style!!.getSource(sourceId) as GeoJsonSource).featureCollection!!.features()!!

    /** The points of the route drawn on the map, if the path layer shows. */
    fun drawnPath(): List<List<Double>> = if (mapboxMap.style!!.getLayer(PTRMapFragment.PATH_LAYER)!!.visibility.value != "visible") emptyList()
        else (features(PTRMapFragment.PATH_SOURCE).single().geometry() as com.mapbox.geojson.LineString).coordinates().map { listOf(it.latitude(), it.longitude()) }

    /** Whether the user's dot passes the filter of its layer (the map's level). */
    fun userShown(): Boolean = features(PTRMapFragment.USER_SOURCE).singleOrNull()
        ?.let { mapboxMap.style!!.getLayer(PTRMapFragment.USER_LAYER)!!.filter!!.matches(it.properties()!!.asMap()) } == true

    /**
     * Only the most recent dialog counts, and only while it is showing; the cast throws if that
     * dialog isn't a PTRDialog.
     */
    fun dialog(): PTRDialog? = (ShadowDialog.getLatestDialog() as PTRDialog?)?.takeIf { it.isShowing }

    companion object {
        /** Runs the main looper while the widget's background work finishes. */
        fun settle(millis: Long = 1500) = repeat((millis / 50).toInt()) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }

        /** Runs the main looper until [done] holds, for 5 s of real time at most (a camera pass, a timeout). */
        fun waitFor(done: () -> Boolean) = repeat(250) {
            if (done()) return
            Thread.sleep(15)
            settle(50)
        }

        /** For @After: the camera loop waits for its pass on the main looper before it sees the stop. */
        fun reset() {
            // Stopped first and given 200 ms, so the camera loop's pending pass runs and sees the
            // stop before the core is reset.
            CameraManager.stopCameraUpdates()
            settle(200)
            NativeCore.reset()
        }
    }
}
