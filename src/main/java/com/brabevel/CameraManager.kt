/*
 * Serialises camera changes on a map into one queue and applies them one at a time from the UI
 * thread, unless updateInProgress is set. Callers on any thread add PTRCameraUpdateRequest entries
 * through the enqueue, ease, animate, rotate, zoom and queue methods, which turn locations,
 * bounding boxes and raw values into camera updates. setMapFragment has to come first: it stores a
 * weak fragment reference and starts a background loop that, about 30 times a second, runs
 * processCameraUpdate on the UI thread and waits for it. Each pass, while tracking is active,
 * builds a fresh tracking request that replaces any queued one, then hands the oldest request to
 * the map as an ease, move or animation. stopCameraUpdates ends the loop and empties the queue.
 */
package com.brabevel

import android.os.Handler
import android.os.Looper
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.brabevel.core.geometry.GeoPoint
import com.brabevel.core.map.helpers.PTRCameraUpdate
import com.brabevel.core.map.helpers.PTRCameraUpdateRequest
import com.brabevel.core.map.models.CameraRequestType
import com.brabevel.core.map.models.MapTrackingMode
import com.brabevel.core.map.views.PTRMapAnimationType
import com.brabevel.core.map.views.PTRMapFragment
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.pathfinding.model.PathDirectionType
import com.brabevel.core.positioning.model.BoundingBox
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.util.PointrExecutor
import com.brabevel.core.util.Utils
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object CameraManager
{
    // FIFO queue of pending requests, filled from caller threads and drained on the UI thread by
    // processCameraUpdate. Collections.synchronizedList makes single calls atomic, but iterating
    // it, as the tracking cleanup does, needs a synchronized block on the list itself.
    private lateinit var cameraUpdateRequests:MutableList<PTRCameraUpdateRequest>;

    // Held weakly so this singleton does not keep the fragment alive; every read goes through
    // get() and either falls back to a default or skips the step when the fragment is gone.
    private var mapFragmentRef:WeakReference<PTRMapFragment>? = null
    // Evaluated on each use: the map's current zoom, else the fragment's default location zoom,
    // else 19.0.
    private val defaultZoomLevel:Double get() = getMapBoxMapRef()?.get()?.cameraPosition?.zoom ?: (mapFragmentRef?.get()?.defaultLocationZoomLevel ?: 19.0);
    // While true, processCameraUpdate neither builds tracking requests nor dequeues anything, so
    // queued requests wait; stopCameraUpdates resets it to false.
    val updateInProgress = AtomicBoolean(false)

    private val executor = PointrExecutor(CameraManager::class.java.toString())
    // Condition of updateLoop; set by stopCameraUpdates and cleared by setMapFragment before a new
    // loop starts.
    private val stopped = AtomicBoolean(false)

    const val INITIAL_VALUE = 0;

    init {
       cameraUpdateRequests =  Collections.synchronizedList(LinkedList<PTRCameraUpdateRequest>())
    }

    // No queued request is applied before this is called, because it is what starts the update
    // loop; the loop goes to the executor's background thread since it blocks and sleeps between
    // passes.
    fun setMapFragment(mapFragment:WeakReference<PTRMapFragment>)
    {
        mapFragmentRef = mapFragment
        stopped.set(false)

        executor.runOnBackground {
            startUpdateLoop()
        }
    }

    // Appends a ready-made request unchanged; it runs after everything already queued.
    fun enqueueRequest(cameraUpdateRequest: PTRCameraUpdateRequest)
    {
        cameraUpdateRequests.add(cameraUpdateRequest)
    }

    // Works out where the camera would end up for the update without moving it. On the UI thread
    // it computes directly; from any other thread the work is sent to the main looper and the
    // caller blocks for the answer.
    fun computeCameraPosition(mapboxMap: MapboxMap,cameraUpdate: CameraUpdate):CameraPosition?
    {
        if(PointrExecutor.isUiThread())
        {
            val minZoomLevel = mapboxMap.minZoomLevel
            // The minimum zoom preference is dropped to 0 for the computation and then restored,
            // so the map's minimum does not bound the computed zoom; callers such as
            // animateToBoundingBox apply their own floor afterwards.
            mapboxMap.setMinZoomPreference(0.0)
            val cam = cameraUpdate.getCameraPosition(mapboxMap)
            mapboxMap.setMinZoomPreference(minZoomLevel)
            return  cam;
        }
        else
        {
            try{
                // Off the UI thread the same work is wrapped in a FutureTask, posted to the main
                // looper and awaited for at most 5 seconds. Waiting like this on the UI thread
                // itself would block the thread the task needs, which is why the branch above
                // computes directly.
                return FutureTask<CameraPosition?> {
                    computeCameraPositionNow(mapboxMap,cameraUpdate)
                }.let{
                    Handler(Looper.getMainLooper()).post(it)
                    it.get(5, TimeUnit.SECONDS)
                }
            }
            catch(e:Exception)
            {
                // A timeout, an interruption or an exception from the computation ends up here; it
                // is logged and the method returns null.
                Plog.e("Failure in getting camera position: ${e}")
            }
        }

        return null;
    }

    // Same steps as the UI-thread branch of computeCameraPosition, run as the body of the task
    // posted to the main looper.
    private fun computeCameraPositionNow(mapboxMap: MapboxMap,cameraUpdate: CameraUpdate):CameraPosition?
    {
        val minZoomLevel = mapboxMap.minZoomLevel
        mapboxMap.setMinZoomPreference(0.0)
        val cam = cameraUpdate.getCameraPosition(mapboxMap)
        mapboxMap.setMinZoomPreference(minZoomLevel)
        return cam;
    }

    // Queues an Ease request centred on the location; with zoom null the current zoom is kept,
    // otherwise the camera also zooms to the given level.
    fun easeToLocation(location:GeoPoint,zoom:Double?,onComplete: (String?) -> Unit)
    {
        val latLng = LatLng(location.lat,location.lon)
        var cameraUpdate: CameraUpdate
        if(zoom == null)
        {
            cameraUpdate = CameraUpdateFactory.newLatLng(latLng)
        }
        else
        {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng,zoom)
        }

        cameraUpdateRequests.add(PTRCameraUpdateRequest(cameraUpdate, CameraRequestType.Ease,onComplete))
    }

    fun animateToLocation(latitude:Double,longitude:Double,bearing:Double,onComplete: (String?) -> Unit)
    {
        // The zoom never falls below the fragment's default location zoom (19 if unset), but a
        // camera already zoomed further in stays there: current 17 with default 19 gives 19,
        // current 20 gives 20.
        val zoomLevel = maxOf(defaultZoomLevel, mapFragmentRef?.get()?.defaultLocationZoomLevel ?: 19.0)
        val cameraUpdate = PTRCameraUpdate(bearing,LatLng(latitude,longitude),zoom = zoomLevel)
        cameraUpdateRequests.add(PTRCameraUpdateRequest(cameraUpdate, CameraRequestType.Animate,onComplete))
    }

    fun animateToBoundingBox(boundingBox: BoundingBox,
                             animationType: PTRMapAnimationType,
                             bearing:Double,
                             tilt:Double,
                             onComplete: (String?) -> Unit)
    {
        val bounds = LatLngBounds.from(
            boundingBox.northLatitude,
            boundingBox.eastLongitude,
            boundingBox.southLatitude,
            boundingBox.westLongitude)

        // Fits the box north-up, untilted and without padding; this is used only to learn the zoom
        // that fits the box, while the queued request is built from the box centre and that zoom.
        val mapboxCameraUpdate = CameraUpdateFactory.newLatLngBounds(LatLngBounds.from(
            boundingBox.northLatitude,
            boundingBox.eastLongitude,
            boundingBox.southLatitude,
            boundingBox.westLongitude),0.0,0.0,0)

        // computeCameraPosition copes with being called off the UI thread; if the fragment or map
        // is gone the result is null.
        val computedCameraPosition = getMapBoxMapRef()?.get()?.let { computeCameraPosition(it, mapboxCameraUpdate) }
        // The zoom is held at or above the fragment's minimum: a fitted 16.2 with minimum 15 stays
        // 16.2, a fitted 13 becomes 15; with neither map nor fragment it is max(-1.0, 0.0) = 0.0.
        val zoomLevel = maxOf(computedCameraPosition?.zoom ?: -1.0, mapFragmentRef?.get()?.minimumZoomLevel ?: 0.0)
        val cameraUpdate = PTRCameraUpdate(bearing, bounds.center,tilt,zoomLevel)

        // none moves instantly, standard animates and flyOver is handled below; any other
        // animation type queues nothing, so onComplete is not called from here.
        if(animationType == PTRMapAnimationType.none)
        {
            val request = PTRCameraUpdateRequest(cameraUpdate, CameraRequestType.Move, onComplete)
            cameraUpdateRequests.add(request)
        }
        else if(animationType == PTRMapAnimationType.standard)
        {
            val request = PTRCameraUpdateRequest(cameraUpdate, CameraRequestType.Animate, onComplete)
            cameraUpdateRequests.add(request)
        }
        else if(animationType == PTRMapAnimationType.flyOver)
        {
            // flyOver first jumps, north-up and untilted, to the box centre at 80% of the target
            // zoom (18 becomes 14.4); its completion is a FlyOverCameraAction given the bounds,
            // the full zoom and the caller's onComplete. The bearing and tilt arguments are not
            // used for this first move.
            val overviewCameraUpdate = PTRCameraUpdate(0.0,bounds.center,0.0,(zoomLevel * 0.8))
            val request = PTRCameraUpdateRequest(overviewCameraUpdate, CameraRequestType.Move, FlyOverCameraAction(bounds,zoomLevel,onComplete))
            cameraUpdateRequests.add(request)
        }
    }

    // Queues a bearing-only change, leaving target, zoom and tilt as they are; animate chooses
    // Animate over an instant Move.
    fun rotateTo(bearing:Double, animate:Boolean,onComplete: (String?) -> Unit)
    {
        val cameraUpdate = CameraUpdateFactory.bearingTo(bearing)
        val request = PTRCameraUpdateRequest(cameraUpdate,  if (animate) CameraRequestType.Animate else CameraRequestType.Move,onComplete)
        cameraUpdateRequests.add(request)
    }

    // Queues a zoom-only change, animated or instant as in rotateTo.
    fun zoomTo(zoom:Double, animate: Boolean,onComplete: (String?) -> Unit)
    {
        val cameraUpdate = CameraUpdateFactory.zoomTo(zoom)
        val request = PTRCameraUpdateRequest(cameraUpdate, if (animate) CameraRequestType.Animate else CameraRequestType.Move,onComplete)
        cameraUpdateRequests.add(request)
    }

    fun zoomToDefaultLevel(latitude: Double, longitude: Double, animate: Boolean,onComplete: (String?) -> Unit)
    {

        // With animate true the zoom is the larger of the current map zoom and the default
        // location zoom, as in animateToLocation; otherwise -1.0 is passed. The request is queued
        // with animate false in both cases, so it is eased either way.
        val zoomLevel = if(animate) { maxOf(defaultZoomLevel, mapFragmentRef?.get()?.defaultLocationZoomLevel ?: 19.0) } else { -1.0 }
        queueCameraUpdate(latitude,longitude,-1.0,-1.0,zoomLevel,null,false,onComplete)
    }

    // Packs raw camera values into one PTRCameraUpdate. The target is set only when both latitude
    // and longitude are given; if either is null it stays null. Unlike rotateTo and zoomTo, a
    // false animate queues an Ease, not a Move.
    fun queueCameraUpdate(latitude:Double?,longitude:Double?,bearing: Double,tilt:Double, zoom:Double, padding:DoubleArray?, animate: Boolean,onComplete: (String?) -> Unit)
    {
        var currentLocation:LatLng? = null
        if(latitude != null && longitude != null)
        {
            currentLocation = LatLng(latitude,longitude)
        }

        val cameraUpdate = PTRCameraUpdate(bearing,currentLocation,tilt,zoom,padding)
        val cameraRequest = PTRCameraUpdateRequest(cameraUpdate, if (animate) CameraRequestType.Animate else CameraRequestType.Ease,onComplete)
        cameraUpdateRequests.add(cameraRequest)
    }

    // Ends the update loop at its next check and drops every pending request without invoking
    // their onComplete callbacks. updateInProgress is cleared so processing can resume once
    // setMapFragment starts a new loop.
    fun stopCameraUpdates()
    {
        stopped.set(true)
        cameraUpdateRequests.clear()
        updateInProgress.set(false)
    }

    private fun getTrackingMode():MapTrackingMode
    {
        return mapFragmentRef?.get()?.currentTrackingMode ?: MapTrackingMode.NO_TRACKING
    }

    private fun getMapBoxMapRef():WeakReference<MapboxMap>?
    {
        return mapFragmentRef?.get()?.mapBoxMap
    }

    private fun startUpdateLoop()
    {
        updateLoop()
    }

    // True only when a current location exists that is geographically valid yet not valid as a
    // whole; processCameraUpdate then still tracks the user even when they are not on the
    // displayed level.
    private fun hasInvalidLocation():Boolean
    {
        mapFragmentRef?.get()?.locationWorker?.currentLocation?.let {
            if(it.isGeoValid && !it.isValid)
            {
                return true
            }
        }

        return false
    }

    // Each pass posts processCameraUpdate to the UI thread and blocks until it finishes, so passes
    // never overlap. The loop ends at the first check after stopped turns true; an exception
    // thrown inside processCameraUpdate is rethrown by get() and ends it as well.
    private fun updateLoop()
    {
        while (!stopped.get()) {
            val updateRunnable = FutureTask {
                processCameraUpdate()
            }

            executor.runOnUiThread(updateRunnable)

            updateRunnable.get() // Wait here
            Thread.sleep(33) //30 fps target
        }
    }

    // Runs on the UI thread once per loop pass and does nothing while updateInProgress is true. If
    // tracking is active it first derives a tracking request from the user's position and the
    // camera, then applies at most one queued request.
    private fun processCameraUpdate()
    {
        if(!updateInProgress.get())
        {
            var cameraUpdateRequest: PTRCameraUpdateRequest?  = null;
            val trackingModeWorker = mapFragmentRef?.get()?.trackingModeWorker

            // Tracking requests are built only while tracking is active and either the user is on
            // the displayed level or hasInvalidLocation holds.
            if (trackingModeWorker != null && trackingModeWorker.isTrackingActive()) {
                val userIsOnDisplayedLevel = mapFragmentRef?.get()?.isUserOnDisplayedLevel ?: false
                if (userIsOnDisplayedLevel || hasInvalidLocation()) {

                    getMapBoxMapRef()?.get()?.cameraPosition?.let { cameraPosition ->

                        cameraPosition.target?.let {

                            val myLocation = mapFragmentRef?.get()?.locationWorker?.currentLocation

                            // Nothing is built when the camera has no target or the user's
                            // location is missing or not geographically valid.
                            if (myLocation != null && myLocation.isGeoValid) {

                                val currentLatLng = LatLng(myLocation.lat, myLocation.lon)
                                val latLngDistance = currentLatLng.distanceTo(it)
                                // The camera re-centres once it drifts from the user by more than
                                // 1.5 / (defaultZoomLevel / defaultLocationZoomLevel)^2 metres.
                                // With the camera at the default location zoom that is 1.5 m. With
                                // the camera at 19, a default location zoom of 17 gives about 1.2 m
                                // and one of 21 about 1.83 m.
                                val needDirectionalUpdate = latLngDistance > 1.5 / (Math.pow(defaultZoomLevel / (mapFragmentRef?.get()?.defaultLocationZoomLevel ?: 19.0), 2.0))

                                // Bearing the camera should face, in degrees from 0 to 360, or
                                // -1.0 when none applies: any other tracking mode, no current
                                // path, or a path with fewer than two nodes.
                                val bearingToFaceTowards = when (getTrackingMode()) {
                                    MapTrackingMode.LOCATION_TRACKING_WITH_ROTATION -> {
                                        // The heading is treated as radians; adding 360 before the
                                        // modulo folds negatives in, so -π/2 becomes -90 and then
                                        // 270.
                                        val bearing = Math.toDegrees(myLocation.heading)
                                        (bearing + 360) % 360
                                    }
                                    MapTrackingMode.PATH_TRACKING -> {
                                        val path = mapFragmentRef?.get()?.currentPath

                                        if (path == null) {
                                            -1.0
                                        } else {
                                            val bearing = if (path.nodes.size < 2) {
                                                null
                                            } else {
                                                val firstNode = path.nodes[0]
                                                val secondNode = path.nodes[1]

                                                val from = GeoPoint(firstNode.location.lat, firstNode.location.lon)
                                                val to = GeoPoint(secondNode.location.lat, secondNode.location.lon)

                                                // Path tracking faces along the first leg of the
                                                // path, from node 0 to node 1, wherever the user
                                                // stands.
                                                Utils.computeDistanceAndBearing(from, to).initialBearing
                                            }

                                            bearing?.let { ((Math.toDegrees(it)) + 360) % 360 } ?: -1.0
                                        }
                                    }

                                    MapTrackingMode.OUTDOOR_PATH_TRACKING -> {

                                        val path = mapFragmentRef?.get()?.currentPath

                                        if (path == null) {
                                            -1.0
                                        } else {
                                            val bearing = if (path.nodes.size < 2) {
                                                null
                                            } else {
                                                val firstNode = path.nodes[0]
                                                val secondNode = path.nodes[1]

                                                // Outdoor tracking measures from the user instead:
                                                // it faces the first node, but once that node is
                                                // closer than 5 by Utils' distance it faces the
                                                // second node, turning the camera toward the next
                                                // leg early.
                                                val from = GeoPoint(myLocation.location.lat, myLocation.location.lon)
                                                val to = GeoPoint(firstNode.location.lat, firstNode.location.lon)
                                                val secondTo = GeoPoint(secondNode.location.lat, secondNode.location.lon)

                                                val computedDirections = Utils.computeDistanceAndBearing(from, to)
                                                if (computedDirections.distance < 5) {
                                                    Utils.computeDistanceAndBearing(from, secondTo).initialBearing
                                                } else {
                                                    computedDirections.initialBearing
                                                }

                                            }

                                            bearing?.let { ((Math.toDegrees(it)) + 360) % 360 } ?: -1.0
                                        }
                                    }

                                    else -> -1.0
                                }

                                val currentBearing = cameraPosition.bearing
                                val currentTilt = cameraPosition.tilt
                                val currentTrackingMode = getTrackingMode()

                                // Only the heading-following mode depends on heading accuracy; the
                                // path modes take their bearing from path geometry.
                                val needCameraRotation = currentTrackingMode == MapTrackingMode.LOCATION_TRACKING_WITH_ROTATION

                                // Rotation needs a rotating tracking mode, a reliable heading when following the heading, and a noticeable bearing change
                                val canUpdateRotationBaseOnCurrentTrackingMode = !((currentTrackingMode != MapTrackingMode.LOCATION_TRACKING_WITH_ROTATION &&
                                        (currentTrackingMode != MapTrackingMode.PATH_TRACKING &&
                                                currentTrackingMode != MapTrackingMode.OUTDOOR_PATH_TRACKING)))

                                // In heading-following mode rotation is allowed only with a HIGH
                                // heading accuracy class; the path modes are not held back by it.
                                val canUpdateRotationBaseOnCurrentHeading = !(myLocation.headingAccuracyClass != CalculatedLocation.HeadingAccuracyClass.HIGH && needCameraRotation)

                                // Changes of 1 degree or less are ignored: a camera at 90.4 with a
                                // target of 91.2 does not rotate.
                                val canUpdateRotationBaseOnCurrentBearing = Math.abs(currentBearing - bearingToFaceTowards) > 1.0

                                val needRotateUpdate = canUpdateRotationBaseOnCurrentTrackingMode && canUpdateRotationBaseOnCurrentHeading && canUpdateRotationBaseOnCurrentBearing

                                // Either a bearing change or drift from the user triggers a
                                // request; when only drift triggers it, the camera keeps its
                                // current bearing.
                                if (needRotateUpdate || needDirectionalUpdate) {

                                    val currentTrackingMode = getTrackingMode()
                                    if (currentTrackingMode == MapTrackingMode.OUTDOOR_PATH_TRACKING) {
                                        val path = mapFragmentRef?.get()?.currentPath

                                        if (path != null) {
                                            // On an outdoor path, the first enter- or
                                            // exit-building direction is kept in view together
                                            // with the user.
                                            val buildingDetectionDirection = path.directions.firstOrNull { it.directionType == PathDirectionType.EnterBuilding || it.directionType == PathDirectionType.ExitBuilding }

                                            if (buildingDetectionDirection != null) {
                                                val nextLocationToBeSeen = LatLng(buildingDetectionDirection.location.lat, buildingDetectionDirection.location.lon)

                                                // The third point mirrors half the way to that
                                                // direction behind the user: user latitude 10.0 and
                                                // direction latitude 10.002 give a delta of 0.001
                                                // and a point at 9.999, so the fitted box reaches a
                                                // little behind the user as well as ahead to the
                                                // transition.
                                                val latitudeDelta = (buildingDetectionDirection.location.lat - currentLatLng.latitude) / 2.0
                                                val longitudeDelta = (buildingDetectionDirection.location.lon - currentLatLng.longitude) / 2.0

                                                val minimumLatLng = LatLng((currentLatLng.latitude - latitudeDelta), (currentLatLng.longitude - longitudeDelta))

                                                val points = listOf(nextLocationToBeSeen, currentLatLng, minimumLatLng)
                                                val bearingToUse = if (needRotateUpdate) bearingToFaceTowards else currentBearing

                                                // 100 dp of padding on every side of the fitted box,
                                                // with the chosen bearing and the current tilt.
                                                val padding = Utils.dpToPx(100)
                                                val boundsCameraUpdate = CameraUpdateFactory.newLatLngBounds(LatLngBounds.fromLatLngs(points), bearingToUse, currentTilt, padding, padding, padding, padding)

                                                // This bounds request is kept if the map is gone or
                                                // yields no position or target. Otherwise it is
                                                // replaced by a centre-plus-zoom update whose zoom
                                                // is capped at the default location zoom and floored
                                                // at the minimum: a fitted 20.5 with default 19
                                                // gives 19, a fitted 14 with minimum 15 gives 15.
                                                cameraUpdateRequest = PTRCameraUpdateRequest(boundsCameraUpdate, CameraRequestType.Tracking, { })

                                                getMapBoxMapRef()?.get()?.let { boundsMapBoxMap ->
                                                    boundsCameraUpdate.getCameraPosition(boundsMapBoxMap)?.let { boundsCameraPosition ->
                                                        val zoomToUse = maxOf((mapFragmentRef?.get()?.minimumZoomLevel ?: 0.0), (minOf(boundsCameraPosition.zoom, (mapFragmentRef?.get()?.defaultLocationZoomLevel ?: 19.0))))

                                                        boundsCameraPosition.target?.let { boundsTarget ->
                                                            val trackingCameraUpdate = PTRCameraUpdate(bearingToUse, boundsTarget, zoom = zoomToUse)
                                                            cameraUpdateRequest = PTRCameraUpdateRequest(trackingCameraUpdate, CameraRequestType.Tracking, { })
                                                        }
                                                    }
                                                }
                                            } else {
                                                // With no building transition on the path, and
                                                // likewise with no path or in the other tracking
                                                // modes, the camera just recentres on the user,
                                                // turning to the target bearing only when a rotation
                                                // is due.
                                                val cameraUpdate = if (!needRotateUpdate) {
                                                    PTRCameraUpdate(target = currentLatLng)
                                                } else {
                                                    PTRCameraUpdate(bearingToFaceTowards, currentLatLng)
                                                }

                                                cameraUpdateRequest = PTRCameraUpdateRequest(cameraUpdate, CameraRequestType.Tracking, { })
                                            }
                                        } else {
                                            val cameraUpdate = if (!needRotateUpdate) {
                                                PTRCameraUpdate(target = currentLatLng)
                                            } else {
                                                PTRCameraUpdate(bearingToFaceTowards, currentLatLng)
                                            }

                                            cameraUpdateRequest = PTRCameraUpdateRequest(cameraUpdate, CameraRequestType.Tracking, { })
                                        }
                                    } else {
                                        val cameraUpdate = if (!needRotateUpdate) {
                                            PTRCameraUpdate(target = currentLatLng)
                                        } else {
                                            PTRCameraUpdate(bearingToFaceTowards, currentLatLng)
                                        }


                                        cameraUpdateRequest = PTRCameraUpdateRequest(cameraUpdate, CameraRequestType.Tracking, { })
                                    }
                                }
                            }
                        }
                    }

                    // A new tracking request supersedes queued ones: each queued Tracking request
                    // is told through its onComplete that it was cancelled, then removed, and the
                    // new one goes to the back. The filter runs under the list's lock, as
                    // iterating a synchronized list requires; the callbacks run on the copy after
                    // the lock is released.
                    cameraUpdateRequest?.let {
                        synchronized(cameraUpdateRequests) { cameraUpdateRequests.filter { item -> item.cameraRequestType == CameraRequestType.Tracking } }.forEach { trackingRequest ->
                            trackingRequest.onComplete("tracking request to camera is cancelled")
                        }

                        cameraUpdateRequests.removeIf { item -> item.cameraRequestType == CameraRequestType.Tracking }
                        cameraUpdateRequests.add(it)
                    }
                }
            }

            // At most one request is applied per pass, oldest first. If the fragment or map has
            // gone, the request is still removed and no camera call is made.
            if(cameraUpdateRequests.isNotEmpty())
            {
                val cameraUpdateRequest = cameraUpdateRequests.removeFirst()
                val requestType = cameraUpdateRequest.cameraRequestType
                val cameraUpdate = cameraUpdateRequest.cameraUpdate
                // Wraps the dequeued request and is the callback handed to whichever map call runs
                // below.
                val callback = CameraUpdateCallback(cameraUpdateRequest)

                when(requestType)
                {
                    // Tracking requests are eased like Ease requests, so the camera glides after
                    // the user instead of jumping.
                    CameraRequestType.Ease, CameraRequestType.Tracking ->
                    {
                        getMapBoxMapRef()?.get()?.easeCamera(cameraUpdate,callback)
                    }
                    CameraRequestType.Move ->
                    {
                        getMapBoxMapRef()?.get()?.moveCamera(cameraUpdate,callback)
                    }
                    CameraRequestType.Animate ->
                    {
                        getMapBoxMapRef()?.get()?.animateCamera(cameraUpdate,callback)
                    }
                    CameraRequestType.FlyOver ->
                    {
                        // The duration is whole seconds times 1000, in milliseconds; toInt runs
                        // first, so 2.5 seconds becomes 2000 ms.
                        getMapBoxMapRef()?.get()?.animateCamera(cameraUpdate,PTRMapFragment.flyOverAnimationDurationInSeconds.toInt()  * 1000,callback)
                    }
                }
            }
        }
    }
}
