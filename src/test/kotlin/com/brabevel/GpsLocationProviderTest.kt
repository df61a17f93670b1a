/*
 * Checks how GpsLocationProvider turns a core priority and an interval into the LocationRequest it
 * gives the fused location client, which is swapped by reflection for a recording proxy so that no
 * Play Services run.
 */
package com.brabevel

import android.Manifest
import com.brabevel.core.management.PermissionManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class GpsLocationProviderTest {
    @Test
    fun corePrioritiesMapToFusedLocationPriorities() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val provider = GpsLocationProvider(app, PermissionManager(app))
        // The fused location client's requests, as Play Services would get them.
        val requests = mutableListOf<LocationRequest>()
        // Proxy works only on interfaces. Each call on it returns a finished Task with a null
        // result, and only requestLocationUpdates calls are recorded.
        val client = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, args ->
            if (method.name == "requestLocationUpdates") requests += args[0] as LocationRequest
            Tasks.forResult(null)
        }
        ReflectionHelpers.setField(provider, "fusedLocationClient", client)

        for (priority in -1..8) provider.startGpsUpdates(GpsUpdateParams(priority, 2.5))
        // 100 is high accuracy, 102 balanced, 104 low power and 105 passive, so -1, 0 and 8 all
        // give passive.
        assertEquals(listOf(105, 105, 100, 100, 102, 102, 104, 104, 104, 105), requests.map { it.priority })
        // 2.5 becomes 2500 ms, so the interval is given in seconds.
        assertEquals(2500L, requests.first().intervalMillis)
    }
}
