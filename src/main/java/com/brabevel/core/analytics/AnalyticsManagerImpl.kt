/*
 * Forwards analytics events to a native library through JNI, passing the native handle the class
 * was built with as the first argument of every native call. Each public method turns Kotlin model
 * objects into plain native arguments: site, building and level numbers, enum codes, or the native
 * handles of pois, locations and paths. A missing value is sent as
 * PositioningTypes.INVALID_INTEGER or as null. The class also listens to search events and turns a
 * request to show a poi's details into a poi interaction event.
 */
package com.brabevel.core.analytics

import com.brabevel.ActionStatus
import com.brabevel.core.analytics.model.PTRPoiEventOrigin
import com.brabevel.core.analytics.model.PTRPoiInteractionEventAction
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.map.models.PTRSearchAction
import com.brabevel.core.map.models.PoiDetailsModel
import com.brabevel.core.map.models.events_listeners.SearchEventsListener
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.positioning.model.PositioningTypes
import com.brabevel.core.util.CppSharedPtr

/**
 * cppSharedPtr is the native object that every event here is recorded on, and it is handed to
 * native code unchanged on each call.
 */
internal class AnalyticsManagerImpl(private val cppSharedPtr: CppSharedPtr) : AnalyticsManager,
    SearchEventsListener {

    override fun addBannerDismissedEvent(appName: String) =
        addBannerDismissedEvent0(cppSharedPtr, appName)

    override fun addBannerTappedEvent(appName: String) = addBannerTappedEvent0(cppSharedPtr, appName)

    /**
     * A site-level event carries only the site identifier, so building and level are filled with
     * the invalid marker and no poi is sent.
     */
    override fun addDisplayMapEvent(site: Site) = addDisplayMapEvent0(
        cppSharedPtr,
        site.internalIdentifier,
        PositioningTypes.INVALID_INTEGER,
        PositioningTypes.INVALID_INTEGER,
        null
    )

    /**
     * The building must belong to a site; if it does not, the !! throws NullPointerException
     * before any event is sent.
     */
    override fun addDisplayMapEvent(building: Building) {
        val sid = building.site!!.internalIdentifier
        val bid = building.internalIdentifier
        addDisplayMapEvent0(
            cppSharedPtr,
            sid,
            bid,
            PositioningTypes.INVALID_INTEGER,
            null
        )
    }

    /**
     * The level's index, not an identifier, is sent as the level value; a level without a
     * building, or a building without a site, throws NullPointerException.
     */
    override fun addDisplayMapEvent(level: Level) {
        val sid = level.building!!.site!!.internalIdentifier
        val bid = level.building.internalIdentifier
        val lid = level.index
        addDisplayMapEvent0(cppSharedPtr, sid, bid, lid, null)
    }

    /**
     * The poi's location must have its site, building and level set, or the !! throws; the poi's
     * own native handle is also passed, so the event names the poi.
     */
    override fun addDisplayMapEvent(poi: Poi) {
        val sid = poi.location.site!!.internalIdentifier
        val bid = poi.location.building!!.internalIdentifier
        val lid = poi.location.level!!.index
        addDisplayMapEvent0(cppSharedPtr, sid, bid, lid, poi.cppSharedPtr)
    }

    override fun addGetDirectionsEvent(
        error: String?,
        startLocation: LocationAware?,
        destinationLocation: Poi?,
        path: Path?
    ) = addGetDirectionsEvent0(
        cppSharedPtr,
        error,
        startLocation?.cppSharedPtr,
        destinationLocation?.cppSharedPtr,
        path?.cppSharedPtr
    )

    /**
     * Each omitted value becomes the invalid marker, so a call with no arguments sends all three
     * as invalid.
     */
    override fun addMapInteractionEvent(sid: Int?, bid: Int?, level: Int?) = addMapInteractionEvent0(
        cppSharedPtr,
        sid ?: PositioningTypes.INVALID_INTEGER,
        bid ?: PositioningTypes.INVALID_INTEGER,
        level ?: PositioningTypes.INVALID_INTEGER
    )

    override fun addPathSessionFailedToInitialise(
        error: String?,
        startLocation: LocationAware?,
        destinationLocation: LocationAware?
    ) = addPathSessionFailedToInitialise0(
        cppSharedPtr,
        error,
        startLocation?.cppSharedPtr,
        destinationLocation?.cppSharedPtr
    )

    /**
     * The action and origin are sent as their integer type codes.
     */
    override fun addPoiInteractionEvent(
        poi: Poi,
        action: PTRPoiInteractionEventAction,
        origin: PTRPoiEventOrigin
    ) = addPoiInteractionEvent0(cppSharedPtr, poi.cppSharedPtr, action.type, origin.type)

    /**
     * The action status is sent as its integer value.
     */
    override fun addQuickAccessEvent(
        actionStatus: ActionStatus,
        category: String,
        resultCount: Int
    )= addQuickAccessEvent0(cppSharedPtr, actionStatus.value, category, resultCount)

    override fun addSDKUseEvent() = addSDKUseEvent0(cppSharedPtr)

    /**
     * Only ShowPoiDetail produces an event, which is recorded as a Selected interaction with the
     * given origin; every other search action is ignored.
     */
    override fun onSearchEventForPoiWithOrigin(
        action: PTRSearchAction,
        poiDetailsModel: PoiDetailsModel,
        origin: PTRPoiEventOrigin
    ) {
        if (action == PTRSearchAction.ShowPoiDetail) {
            addPoiInteractionEvent(poiDetailsModel.poi, PTRPoiInteractionEventAction.Selected, origin)
        }
    }

    private external fun addBannerDismissedEvent0(cppSharedPtr: CppSharedPtr, appName: String)

    private external fun addBannerTappedEvent0(cppSharedPtr: CppSharedPtr, appName: String)

    private external fun addSDKUseEvent0(cppSharedPtr: CppSharedPtr)

    private external fun addQuickAccessEvent0(
        cppSharedPtr: CppSharedPtr,
        actionStatus: Int,
        category: String,
        resultCount: Int
    )

    private external fun addPoiInteractionEvent0(
        cppSharedPtr: CppSharedPtr,
        poi: CppSharedPtr,
        action: Int,
        origin: Int
    )

    private external fun addPathSessionFailedToInitialise0(
        cppSharedPtr: CppSharedPtr,
        error: String?,
        startLocation: CppSharedPtr?,
        destinationLocation: CppSharedPtr?
    )

    private external fun addMapInteractionEvent0(
        cppSharedPtr: CppSharedPtr,
        sid: Int,
        bid: Int,
        level: Int
    )

    private external fun addGetDirectionsEvent0(
        cppSharedPtr: CppSharedPtr,
        error: String?,
        startLocation: CppSharedPtr?,
        destinationPoi: CppSharedPtr?,
        path: CppSharedPtr?
    )

    private external fun addDisplayMapEvent0(
        cppSharedPtr: CppSharedPtr,
        sid: Int,
        bid: Int,
        level: Int,
        poi: CppSharedPtr?
    )

    /**
     * The library is loaded when the class is initialised, which happens before any of its
     * external methods can run.
     */
    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }
}
