package com.brabevel.core.map.views

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brabevel.CameraManager
import com.brabevel.core.TestSdk
import example.ExampleHost
import java.util.concurrent.TimeUnit
import nativecore.NativeCore
import org.robolectric.shadows.ShadowLooper
import za.co.obvelin.pointr_flutter.fragment.PointrMapFragment

/** The example host's map view of a building, behind the licence check with the example content. */
class WidgetHost(buildingId: Int = 10) {
    val lines = mutableListOf<String>()
    val host = ExampleHost { lines.add(it) }
    val widget: PTRMapWidgetFragment

    init {
        host.run("""plugin init {"licenseKey":"key-1","environment":"qa"}""")
        NativeCore.runBehindLicenceCheck(TestSdk.campus)
        host.run("""map create {"buildingId":$buildingId,"isLocationEnabled":true,"isSearchEnabled":true,"isRouteSummaryEnabled":true,"isRouteHeaderViewEnabled":true,"isBuildingLevelSelectorEnabled":true,"isLoadingViewEnabled":true,"isPathFindingEnabled":true,"isPoiDetailViewEnabled":true,"isMapTrackingModeButtonEnabled":true,"isJoystickEnabled":false}""")
        widget = (host.activity.supportFragmentManager.findFragmentByTag("flutter_fragment")!!
            .childFragmentManager.fragments.single() as PointrMapFragment).mapWidget!!
        layOut()
    }

    /** Runs a line of the host and gives what it printed, once the widget has acted on it. */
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
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        settle(300)
    }

    /** The texts that the user sees in the view, in layout order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter(String::isNotEmpty)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** For @After: the camera loop waits for its pass on the main looper before it sees the stop. */
    fun close() {
        CameraManager.stopCameraUpdates()
        settle(200)
        NativeCore.reset()
    }

    companion object {
        /** Runs the main looper in steps while background work finishes. */
        fun settle(millis: Long = 1500) = repeat((millis / 50).toInt()) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }
}
