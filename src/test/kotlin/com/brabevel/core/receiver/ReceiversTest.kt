/*
 * Robolectric tests that post broadcasts to the SDK's location receivers and check what comes out.
 * A fused-location intent goes to GpsBroadcastReceiver, and the resulting CalculatedLocation is
 * caught by a PositionManager listener. Geofence intents, built the way Play services packs them,
 * go to GpsGeofenceBroadcastReceiver. They are recorded both by a static listener into heard and
 * by NativeCore's own event log. Broadcasts are drained by idling the main looper, but geofence
 * checks must poll with waitFor.
 */
package com.brabevel.core.receiver

import android.Manifest
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.os.Parcel
import com.brabevel.core.TestSdk
import com.brabevel.core.management.PositionManager
import com.brabevel.core.management.models.Level
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.PositioningTypes
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationResult
import nativecore.NativeCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Thread-safe because the geofence listener appends from other threads while the test thread
     * reads. Each entry is "transition ids", so an enter (1) for door and hall reads "1 [door,
     * hall]".
     */
    private val heard = CopyOnWriteArrayList<String>()
    private val geofenceListener = object : GpsGeofenceBroadcastReceiver.Listener {
        override fun onGeofenceEvent(geofenceIds: List<String>, geofenceTransition: Int) {
            heard += "$geofenceTransition $geofenceIds"
        }
    }

    @After
    fun reset() {
        // The listener registry is static, so without removal a listener from one test would keep
        // recording into a stale list during the next.
        GpsGeofenceBroadcastReceiver.removeStaticListener(geofenceListener)
        NativeCore.reset()
    }

    /** A geofence event as the location service broadcasts it. */
    private fun geofenceIntent(transition: Int, vararg ids: String): Intent {
        // Each geofence is parcelled and marshalled to raw bytes, the form the geofence_list extra
        // holds. Only the request id matters to these tests; region and expiry just make the
        // builder valid.
        val geofences = ArrayList<ByteArray>()
        for (id in ids) {
            val geofence = Geofence.Builder().setRequestId(id).setCircularRegion(51.5024, -0.1266, 20f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()
            val parcel = Parcel.obtain()
            (geofence as android.os.Parcelable).writeToParcel(parcel, 0)
            geofences += parcel.marshall()
            // The Parcel goes back to its pool only after marshall, and the byte array already
            // added is not affected.
            parcel.recycle()
        }
        return Intent(app, GpsGeofenceBroadcastReceiver::class.java)
            .putExtra("gms_error_code", -1)
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
    }

    private fun post(intent: Intent) {
        // Under Robolectric sendBroadcast only queues delivery; idling the main looper runs
        // onReceive before post returns.
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Geofence listeners run on threads of their own. */
    private fun waitFor(condition: () -> Boolean): Boolean {
        // Polls every 10 ms for up to 2 s and checks once more at the end, so a condition met
        // right at the deadline still passes.
        val end = System.currentTimeMillis() + 2000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
        return condition()
    }

    @Test
    fun fusedLocationBroadcastReachesThePositionListeners() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val pointr = TestSdk.start()
        val positions = mutableListOf<CalculatedLocation>()
        pointr.positionManager.addListener(object : PositionManager.Listener {
            override fun onPositionManagerCalculatedLocation(location: CalculatedLocation) { positions += location }
            override fun onPositionManagerPositionIsFading() {}
            override fun onPositionManagerPositionIsLost() {}
            override fun onPositionManagerDetectedPositionLevelChange(level: Level) {}
            override fun onPositionManagerPositioningServiceStateChangedTo(state: PositioningTypes.PositioningServiceState) {}
        })
        val gps = Location("fused").apply {
            latitude = 51.5018
            longitude = -0.1262
        }
        // LocationResult.create packs the single fix under the extra key that
        // LocationResult.extractResult reads; the action string must match the one the receiver
        // handles.
        post(Intent("com.brabevel.core.receiver.GpsBroadcastReceiver.action.PROCESS_UPDATES").setClass(app, GpsBroadcastReceiver::class.java)
            .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(gps))))

        // The core takes it as a position outdoors, on the site.
        val position = positions.single()
        assertEquals(listOf(51.5018, -0.1262), listOf(position.lat, position.lon))
        // Geo-valid but not valid: the fix counts as a geographic position only, not as a full
        // one.
        assertTrue(position.isGeoValid)
        assertFalse(position.isValid)
        assertEquals(TestSdk.site(), position.location.site)
    }

    @Test
    fun geofenceBroadcastReachesTheListeners() {
        TestSdk.start()
        GpsGeofenceBroadcastReceiver.addStaticListener(geofenceListener)
        post(geofenceIntent(Geofence.GEOFENCE_TRANSITION_ENTER, "door", "hall"))
        // GEOFENCE_TRANSITION_ENTER is 1, and the ids keep the order they were packed in.
        assertTrue(waitFor { heard == listOf("1 [door, hall]") })
        assertTrue(waitFor { NativeCore.geofenceEvents == listOf(mapOf("ids" to listOf("door", "hall"), "transition" to 1)) })
    }

    @Test
    fun geofenceEventsDroppedUnlessEnterOrExitWhileTheSdkRuns() {
        // The listener is added before the SDK starts, so dropping the first EXIT shows the
        // dependence on the SDK running. Of the rest, DWELL (4) is dropped, EXIT (2) passes, and
        // ENTER after stop is dropped.
        GpsGeofenceBroadcastReceiver.addStaticListener(geofenceListener)
        post(geofenceIntent(Geofence.GEOFENCE_TRANSITION_EXIT, "door"))
        val pointr = TestSdk.start()
        post(geofenceIntent(Geofence.GEOFENCE_TRANSITION_DWELL, "door"))
        post(geofenceIntent(Geofence.GEOFENCE_TRANSITION_EXIT, "door"))
        // Waits for the accepted EXIT before stopping, so the stop cannot race it.
        assertTrue(waitFor { heard.isNotEmpty() })
        pointr.stop()
        post(geofenceIntent(Geofence.GEOFENCE_TRANSITION_ENTER, "door"))
        // Absence cannot be polled for, so a fixed pause gives any late event time to land in
        // heard before the final check.
        Thread.sleep(200)
        assertEquals(listOf("2 [door]"), heard)
    }
}
