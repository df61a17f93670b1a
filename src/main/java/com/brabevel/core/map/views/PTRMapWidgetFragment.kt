/*
 * Builds the map widget in two stages. onViewCreated adds the map and the optional search fragment
 * in one synchronous transaction. When the map fragment's view appears, a one-shot lifecycle
 * callback creates the focus controller and wires the other components. Handlers assigned through
 * the advertised delegate join or leave the widget's advertiser as they change. The show methods
 * move to the UI thread and fail through handleFailure, which attaches retry and dismiss actions
 * to the error, shows a dialog and tells listeners. onDestroyView removes the position, AR and
 * data listeners that set-up added.
 */
package com.brabevel.core.map.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.brabevel.CameraManager
import com.brabevel.GeometryCalculator
import com.brabevel.LevelSelectorHelper
import com.brabevel.MapFocusController
import com.brabevel.MapPositionTracker
import com.brabevel.MapWidgetBinding
import com.brabevel.MapWidgetDataManager
import com.brabevel.core.R
import com.brabevel.core.analytics.model.PTRPoiEventOrigin
import com.brabevel.core.analytics.model.PTRPoiInteractionEventAction
import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.handlers.ArEventsHandler
import com.brabevel.core.map.handlers.ExitButtonEventsHandler
import com.brabevel.core.map.handlers.LevelSelectorEventsHandler
import com.brabevel.core.map.handlers.LocationUpdatesEventsHandler
import com.brabevel.core.map.handlers.MapEventsHandler
import com.brabevel.core.map.handlers.PathFindingEventsHandler
import com.brabevel.core.map.handlers.PathUpdatesEventHandler
import com.brabevel.core.map.handlers.PoiDetailsEventsHandler
import com.brabevel.core.map.handlers.RouteSummaryEventsHandler
import com.brabevel.core.map.handlers.SearchEventsHandler
import com.brabevel.core.map.handlers.TrackingModeEventsHandler
import com.brabevel.core.map.helpers.PendingTasksHandler
import com.brabevel.core.map.models.PTRError
import com.brabevel.core.map.models.events_listeners.MapWidgetEventsListener
import com.brabevel.core.map.models.events_listeners.TrackingModeEventsListener
import com.brabevel.core.map.models.imageId
import com.brabevel.core.map.models.messageId
import com.brabevel.core.map.models.titleId
import com.brabevel.core.map.viewmodels.PTRMapWidgetConfiguration
import com.brabevel.core.map.views.helper_views.PTRDialog
import com.brabevel.core.map.views.search.SearchFragment
import com.brabevel.core.map.views.tracking_mode.PTRMapTrackingModeButton
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.util.PTRAdvertiserImpl
import com.brabevel.core.util.PointrExecutor
import com.brabevel.core.util.internal.advertise
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The map widget: the map fragment and the controls around it (level selector, tracking mode and AR
 * buttons, route views, POI details, search, exit button), the event handlers that join them through
 * its advertiser, and the show-site/building/level/path flows.
 */
open class PTRMapWidgetFragment : Fragment() {
    val executor = PointrExecutor(PTRMapWidgetFragment::class.java.toString())
    /**
     * Read through to the executor on every access.
     */
    val executorService get() = executor.executorService
    val advertiser = PTRAdvertiserImpl<PTRListener>()
    /**
     * Null falls back to a default configuration in onViewCreated.
     */
    var widgetConfig: PTRMapWidgetConfiguration? = PTRMapWidgetConfiguration()
    var mapWidgetBinding: MapWidgetBinding? = null
        private set
    var mapFragment: PTRMapFragment? = null
        private set
    var searchFragment: SearchFragment? = null
        private set
    /** Tasks that wait for the map to finish loading. */
    val mapDidEndLoadingTaskHandler = PendingTasksHandler()
    /** Tasks that wait for the widget's components. */
    val taskHandler = PendingTasksHandler()
    internal val ptrMapWidgetDataManager = MapWidgetDataManager()
    /**
     * Runs once when the search sheet is ready, then is cleared.
     */
    var pendingAction: (() -> Unit)? = null
    var userInteractionOccurred = false
    /**
     * Set by showBuildingInternal before the controller shows the building's level.
     */
    var userSelectedBuilding: Building? = null

    /** The tracking mode button: its clicks reach the widget's listeners. */
    var mapTrackingModeButton: PTRMapTrackingModeButton? = null
        set(value) {
            field = value
            // The button gets a weak reference, so it does not keep the advertiser alive.
            value?.advertiser = WeakReference(advertiser)
        }
    /**
     * Assigning a handler registers it with the advertiser and unregisters the previous one; null
     * only unregisters.
     */
    var trackingModeEventsHandler by advertised<TrackingModeEventsHandler>()
    var poiDetailEventsHandler by advertised<PoiDetailsEventsHandler>()
    var routeSummaryEventsHandler by advertised<RouteSummaryEventsHandler>()
    var pathFindingEventsHandler by advertised<PathFindingEventsHandler>()
    var pathUpdatesEventsHandler by advertised<PathUpdatesEventHandler>()
    var arEventsHandler by advertised<ArEventsHandler>()
    var levelSelectorEventsHandler by advertised<LevelSelectorEventsHandler>()
    var mapEventsHandler by advertised<MapEventsHandler>()
    var searchEventsHandler by advertised<SearchEventsHandler>()
    var locationUpdatesEventsHandler by advertised<LocationUpdatesEventsHandler>()
    /**
     * Kept so that onDestroyView can remove it from the position manager.
     */
    private var userPositionListener: UserPositionListener? = null
    /**
     * Not advertised: the exit button's click calls it directly, and nothing happens while it is
     * null.
     */
    var exitButtonEventsHandler: ExitButtonEventsHandler? = null

    val pointr: Pointr?
        get() = Pointr.getPointr()

    /**
     * Null until setUpComponents has run, and so are level, building and site.
     */
    val mapDataWorker: MapFocusController?
        get() = mapFragment?.mapDataWorker

    val level: Level?
        get() = mapDataWorker?.selectedLevel

    val building: Building?
        get() = mapDataWorker?.selectedBuilding

    val site: Site?
        get() = mapDataWorker?.selectedSite

    /**
     * Unlike the map fragment's advertise, this tells only the widget's own listeners; the map's
     * events reach them through the map fragment's forwarding.
     */
    fun advertise(action: (PTRListener) -> Unit) = advertiser.advertise(action)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MapWidgetBinding.inflate(inflater, container, false).also { mapWidgetBinding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a binding the widget sets up nothing.
        val binding = mapWidgetBinding ?: return
        val configuration = widgetConfig ?: PTRMapWidgetConfiguration()
        // A new map fragment is made for each view, with a weak link back so its events reach this
        // widget too.
        val map = PTRMapFragment().also { it.mapWidget = WeakReference(this) }
        mapFragment = map
        // The search sheet's advertiser is set before its view exists, which copies it on.
        searchFragment = if (configuration.isSearchEnabled) SearchFragment().also {
            it.ptrMapWidget = WeakReference(this)
            it.advertiser = WeakReference(advertiser)
        } else null
        // The map's controller holds the map view, which exists once the map fragment's view does.
        childFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                // Other child fragments, such as the search sheet, are ignored.
                if (f !== map) return
                // Unregistered on the first match, so set-up runs once per view.
                fm.unregisterFragmentLifecycleCallbacks(this)
                setUpComponents(map, binding, configuration)
            }
        }, false)
        // commitNow runs the transaction at once rather than posting it.
        childFragmentManager.beginTransaction().apply {
            searchFragment?.let { replace(R.id.search_container, it) }
            replace(R.id.map_container, map)
        }.commitNow()
    }

    private fun setUpComponents(map: PTRMapFragment, binding: MapWidgetBinding, configuration: PTRMapWidgetConfiguration) {
        val controller = MapFocusController(this, GeometryCalculator(map))
        // Assigned first, since level, building and site read through it.
        map.mapDataWorker = controller
        // The map's markers follow the level that the controller shows.
        controller.addListener { level -> (level as? Level)?.let(map.annotationManager::showMarkersForLevel) }
        map.levelSelectorWorker = LevelSelectorHelper()
        // Removed again in onDestroyView, together with the controller's jobs.
        pointr?.dataManager?.addListener(controller)
        // A handler assigned before set-up is kept; otherwise a default one is created. The same
        // holds for the other handlers below.
        mapEventsHandler = mapEventsHandler ?: MapEventsHandler(this)
        binding.exitButton.visibility = if (configuration.isExitButtonEnabled) View.VISIBLE else View.GONE
        // A null handler makes the click do nothing.
        binding.exitButton.setOnClickListener { exitButtonEventsHandler?.onExitClicked(this, binding.exitButton) }
        binding.poiDetailView.mapDataWorker = WeakReference(controller)
        // The analytics manager then receives every event the widget advertises.
        pointr?.analyticsManager?.let(advertiser::addListener)
        searchFragment?.let { setUpSearch(it, controller) }
        // With location off, no tracker exists: POI details and search get no location worker, and
        // the map fragment's locationWorker stays null.
        if (configuration.isLocationEnabled) setUpLocation(map, binding)
        // Runs last, once the controller, search and location are in place.
        SetupComponentsAction(configuration, this, binding)()
        // The camera manager gets a weak reference to the map.
        CameraManager.setMapFragment(WeakReference(map))
    }

    /**
     * The user's position: the map's location worker and the position on the map follow the
     * position manager, and the search sheet and the POI views get the location worker.
     */
    private fun setUpLocation(map: PTRMapFragment, binding: MapWidgetBinding) {
        // One tracker serves the map, the POI detail view and, later, the search sheet.
        val tracker = MapPositionTracker(this)
        map.locationWorker = tracker
        binding.poiDetailView.locationWorker = WeakReference(tracker)
        locationUpdatesEventsHandler = locationUpdatesEventsHandler ?: LocationUpdatesEventsHandler(this)
        val userPosition = UserPositionListener(this).also { userPositionListener = it }
        // Both listeners are removed in onDestroyView.
        pointr?.positionManager?.addListener(tracker)
        pointr?.positionManager?.addListener(userPosition)
        searchFragment?.let { search ->
            search.fragmentReadyTaskHandler.handle {
                LocationWorkerAttachAction(this, tracker)()
                search.searchBinding?.poiCarousel?.locationWorker = WeakReference(tracker)
            }
        }
    }

    /** Once the search sheet is ready: its carousel's controller, the site, its first layout. */
    private fun setUpSearch(search: SearchFragment, controller: MapFocusController) {
        searchEventsHandler = searchEventsHandler ?: SearchEventsHandler(this)
        search.fragmentReadyTaskHandler.handle {
            search.searchBinding?.poiCarousel?.mapDataWorker = WeakReference(controller)
            // Nothing is set when no site is shown yet.
            site?.let(search::setSite)
            search.clearSearchLayoutStack()
            pendingAction?.let {
                // Cleared before it runs, so an action that sets a new pendingAction keeps it for
                // later instead of erasing it.
                pendingAction = null
                it()
            }
        }
    }

    override fun onDestroyView() {
        // Camera updates stop first. Then the listeners added in set-up are removed, and queued
        // tasks and executor jobs are cancelled.
        CameraManager.stopCameraUpdates()
        mapFragment?.locationWorker?.let { pointr?.positionManager?.removeListener(it) }
        userPositionListener?.let { pointr?.positionManager?.removeListener(it) }
        mapFragment?.arWorker?.let { pointr?.getArController()?.removeListener(it) }
        mapDataWorker?.let { controller ->
            controller.cancelJobs()
            pointr?.dataManager?.removeListener(controller)
        }
        mapDidEndLoadingTaskHandler.cancelOperations()
        executor.cancelJobs()
        mapWidgetBinding = null
        super.onDestroyView()
    }

    fun showSite(site: Site) {
        // Discards the result.
        showSite(site, PTRMapAnimationType.standard) { _: PTRError? -> }
    }

    fun showSite(site: Site, animationType: PTRMapAnimationType, completion: (PTRError?) -> Unit): Unit = executor.runOnUiThread {
        // Before set-up the call fails with NoSite at once, without a dialog or a listener event.
        val controller = mapDataWorker ?: return@runOnUiThread completion(PTRError.NoSite)
        // A non-null result is a failure: the dialog's retry repeats this call with the same
        // arguments, and dismiss does nothing.
        controller.showSite(site, true, false, animationType) { result ->
            if (result == null) completion(null)
            else handleFailure(result.toString(), PTRError.NoSite, { showSite(site, animationType, completion) }, {}, completion)
        }
    }

    @JvmName("showSiteWithMessage")
    fun showSite(site: Site, animationType: PTRMapAnimationType, completion: (String?) -> Unit) {
        // Passes the error's name, or null on success.
        showSite(site, animationType) { error: PTRError? -> completion(error?.name) }
    }

    /** Shows the building of the site (both internal identifiers). */
    fun showBuilding(siteId: Int, buildingId: Int, animationType: PTRMapAnimationType, completion: (PTRError?) -> Unit) {
        // The retry and dismiss actions go to the callback in holders; retry calls this method
        // again with the same arguments.
        val retry = Ref.ObjectRef<() -> Unit>().apply { element = { showBuilding(siteId, buildingId, animationType, completion) } }
        val dismiss = Ref.ObjectRef<() -> Unit>().apply { element = {} }
        ptrMapWidgetDataManager.loadBuildingByInternalIdentifier(
            siteId, buildingId, ShowBuildingCallback(retry, dismiss, this, animationType, completion)
        )
    }

    /** Shows the building of the site (both external identifiers). */
    fun showBuilding(siteId: String, buildingId: String, animationType: PTRMapAnimationType, completion: (String?) -> Unit) {
        // Adapts the string completion by passing the error's name, or null.
        val callback: (PTRError?) -> Unit = { completion(it?.name) }
        val retry = Ref.ObjectRef<() -> Unit>().apply { element = { showBuilding(siteId, buildingId, animationType, completion) } }
        val dismiss = Ref.ObjectRef<() -> Unit>().apply { element = {} }
        ptrMapWidgetDataManager.loadBuildingByExternalIdentifier(
            siteId, buildingId, ShowBuildingFallbackCallback(retry, dismiss, this, animationType, callback)
        )
    }

    fun showBuilding(building: Building, animationType: PTRMapAnimationType, completion: (PTRError?) -> Unit) {
        val retry = Ref.ObjectRef<() -> Unit>()
        val dismiss = Ref.ObjectRef<() -> Unit>()
        // The building is already loaded, so the callback runs at once with the building, its site
        // and no error.
        ShowBuildingCallback(retry, dismiss, this, animationType, completion)(building, building.site, null)
    }

    fun showLevel(level: Level, animationType: PTRMapAnimationType, animated: Boolean, completion: (PTRError?) -> Unit) {
        val retry = Ref.ObjectRef<() -> Unit>()
        val dismiss = Ref.ObjectRef<() -> Unit>()
        // Called directly with the level, its building and site, and no error.
        ShowLevelCallback(retry, dismiss, this, animationType, animated, completion)(level, level.building, level.building?.site, null)
    }

    @JvmName("showLevelWithMessage")
    fun showLevel(level: Level, animationType: PTRMapAnimationType, animated: Boolean, completion: (String?) -> Unit) {
        val retry = Ref.ObjectRef<() -> Unit>()
        val dismiss = Ref.ObjectRef<() -> Unit>()
        PTRMapWidgetFragmentShowLevelCallback(retry, dismiss, this, animationType, animated, completion)(
            level, level.building, level.building?.site, null
        )
    }

    /** Shows the building's last shown level, or its default one. */
    fun showBuildingInternal(building: Building, animationType: PTRMapAnimationType, completion: (Any?) -> Unit) =
        executor.runOnUiThread {
            // Before set-up the completion gets a message string instead of null.
            val controller = mapDataWorker ?: return@runOnUiThread completion("The map is not ready")
            userSelectedBuilding = building
            // A building missing from buildingLevels opens at its defaultLevel; completion is
            // called when zooming completes.
            controller.showLevel(
                controller.buildingLevels[building] ?: building.defaultLevel,
                animationType = animationType,
                onZoomingCompleted = completion
            )
        }

    fun showLevelInternal(level: Level, animationType: PTRMapAnimationType, animated: Boolean, completion: (Any?) -> Unit) =
        executor.runOnUiThread {
            val controller = mapDataWorker ?: return@runOnUiThread completion("The map is not ready")
            // The animated flag is passed as centered.
            controller.showLevel(level, centered = animated, animationType = animationType, onZoomingCompleted = completion)
        }

    /** Draws the session's path and follows it. */
    fun showPathFindingInternal(session: PathSession, animationType: PTRMapAnimationType, completion: (Any?) -> Unit) =
        executor.runOnUiThread {
            // Without a path worker the completion gets a message.
            val pathWorker = mapFragment?.pathWorker ?: return@runOnUiThread completion("Path finding is not enabled")
            pathWorker.changeSession(session)
            completion(null)
        }

    /** Starts a route from the user to the POI and draws it; a failure shows why. */
    @JvmOverloads
    fun showPathFinding(poi: Poi, animationType: PTRMapAnimationType = PTRMapAnimationType.standard, completion: ((String?) -> Unit)? = null) =
        ShowPathFindingSiteAction(this, poi.location.site, poi, animationType, completion)()

    /**
     * Shows the failure view for [error] with its retry and dismiss actions, tells the widget's
     * listeners, and hands the error to [completion].
     */
    fun handleFailure(message: String, error: PTRError, retry: () -> Unit, dismiss: () -> Unit, completion: (PTRError?) -> Unit) {
        // The actions travel on the error itself, where the dialog's buttons read them.
        error.retryAction = retry
        error.dismissAction = dismiss
        // Only the dialog is posted to the UI thread; listeners and completion run on the calling
        // thread.
        executor.runOnUiThread { showFailure(error) }
        advertise { (it as? MapWidgetEventsListener)?.onFailure(error) }
        completion(error)
    }

    @JvmName("handleFailureWithMessage")
    fun handleFailure(message: String, error: PTRError, retry: () -> Unit, dismiss: () -> Unit, completion: (String?) -> Unit) {
        // The completion gets the message, not the error's name.
        handleFailure(message, error, retry, dismiss) { _: PTRError? -> completion(message) }
    }

    private fun showFailure(error: PTRError) {
        // No dialog is shown while the fragment has no context.
        val context = context ?: return
        PTRDialog(
            context,
            PTRDialog.PtrDialogModel(
                error.imageId,
                getString(error.titleId),
                getString(error.messageId),
                PTRDialog.PtrDialogButtonModel(getString(R.string.retry)) { error.retryAction?.invoke() },
                PTRDialog.PtrDialogButtonModel(getString(R.string.dismiss)) { error.dismissAction?.invoke() }
            )
        ).show()
    }

    /**
     * A POI was tapped on the map or chosen elsewhere: it is highlighted, its level shown, the
     * camera brought to it when [shouldFocus], and its details shown in the search sheet's place.
     */
    fun onPoiClicked(poi: Poi, shouldFocus: Boolean, origin: PTRPoiEventOrigin) = executor.runOnUiThread {
        // Does nothing before set-up.
        val controller = mapDataWorker ?: return@runOnUiThread
        mapFragment?.highlightPoi(poi)
        // The POI's level is shown without zooming; the camera moves only when shouldFocus is set
        // and the POI has a geo point.
        poi.location.level?.let { controller.showLevel(it, shouldZoomToLevel = false) }
        if (shouldFocus) poi.location.geoPoint?.let { CameraManager.easeToLocation(it, null) {} }
        // Details appear only if the controller returns some for the POI.
        controller.getPoiDetails(poi)?.let { mapWidgetBinding?.poiDetailView?.setModel(it) }
        searchFragment?.hide()
        // Tracking mode listeners learn of the highlight, and analytics then records the selection
        // with its origin.
        advertise { (it as? TrackingModeEventsListener)?.handlePoiHighlighted() }
        pointr?.analyticsManager?.addPoiInteractionEvent(poi, PTRPoiInteractionEventAction.Selected, origin)
    }

    /** Keeps the map's buttons above a sheet that covers the bottom of the map. */
    fun setBottomMargin(bottomMargin: Int) {
        val binding = mapWidgetBinding ?: return
        listOf(binding.mapTrackingModeButton, binding.arButton).forEach { view ->
            (view.layoutParams as? CoordinatorLayout.LayoutParams)?.let {
                // The sheet's height is added to the widget's base margin; for a 300 px sheet and
                // a 16 px margin, the result is 316 px.
                it.bottomMargin = bottomMargin + resources.getDimensionPixelSize(R.dimen.map_widget_margin)
                // Reassigned so the view requests a new layout.
                view.layoutParams = it
            }
        }
    }

    /** A handler property that is registered with the widget's advertiser while it is set. */
    private fun <T : Any> advertised() = object : ReadWriteProperty<PTRMapWidgetFragment, T?> {
        // Each delegated property gets its own object holding its value.
        private var value: T? = null

        override fun getValue(thisRef: PTRMapWidgetFragment, property: KProperty<*>): T? = value

        override fun setValue(thisRef: PTRMapWidgetFragment, property: KProperty<*>, value: T?) {
            // Setting the same handler again removes it and adds it back.
            this.value?.let(advertiser::removeListener)
            this.value = value
            value?.let(advertiser::addListener)
        }
    }
}
