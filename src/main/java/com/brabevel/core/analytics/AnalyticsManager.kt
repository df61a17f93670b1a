package com.brabevel.core.analytics

import com.brabevel.ActionStatus
import com.brabevel.core.analytics.model.PTRPoiEventOrigin
import com.brabevel.core.analytics.model.PTRPoiInteractionEventAction
import com.brabevel.core.management.models.Building
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Site
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.LocationAware

/**
 * Records analytics events.
 */
interface AnalyticsManager {

    /**
     * Records an analytics event when the user dismisses a banner.
     * @param appName an identifier of the app whose banner was dismissed.
     */
    fun addBannerDismissedEvent(appName: String)


    /**
     * Records an analytics event when the user taps a banner.
     * @param appName an identifier of the app whose banner was tapped.
     */
    fun addBannerTappedEvent(appName: String)
    /**
     * Records an analytics event for the map being displayed at the given site.
     */
    fun addDisplayMapEvent(site: Site)
    /**
     * Records an analytics event for the map being displayed at the given building.
     */
    fun addDisplayMapEvent(building: Building)
    /**
     * Records an analytics event for the map being displayed at the given level.
     */
    fun addDisplayMapEvent(level: Level)
    /**
     * Records an analytics event for the map being displayed at the given poi.
     */
    fun addDisplayMapEvent(poi: Poi)
    /**
     * @suppress
     */
    fun addGetDirectionsEvent(
        error: String?,
        startLocation: LocationAware?,
        destinationLocation: Poi?,
        path: Path?
    )
    /**
     * Null ids are allowed; the implementation turns each null into an invalid-integer marker
     * before recording.
     */
    fun addMapInteractionEvent(sid: Int? = null, bid: Int? = null, level: Int? = null)
    /**
     * Records a path session that failed to start; the error and both locations may be null.
     */
    fun addPathSessionFailedToInitialise(
        error: String?,
        startLocation: LocationAware?,
        destinationLocation: LocationAware?
    )
    /**
     * Records an interaction with a poi, with the action taken and where it came from.
     */
    fun addPoiInteractionEvent(
        poi: Poi,
        action: PTRPoiInteractionEventAction,
        origin: PTRPoiEventOrigin
    )
    /**
     * Records a quick access action for a category, with its status and how many results it gave.
     */
    fun addQuickAccessEvent(
        actionStatus: ActionStatus,
        category: String,
        resultCount: Int
    )

    /**
     * Records that the SDK was used; no site, building or level is attached.
     */
    fun addSDKUseEvent()
}
