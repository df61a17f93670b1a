/*
 * Checks that analytics calls reach the native core, which records each event as a map of fields.
 * The events cover POI interactions, map displays, quick-access use and a search listener's detail
 * selection. Each event carries the site, building and level of the POI or level it is given. A
 * second test counts the SDK-use events that POI manager calls record. Both tests clear the
 * recorded events after setup, so only their own calls are counted.
 */
package com.brabevel.core.analytics

import com.brabevel.ActionStatus
import com.brabevel.core.TestSdk
import com.brabevel.core.analytics.model.PTRPoiEventOrigin
import com.brabevel.core.analytics.model.PTRPoiInteractionEventAction
import com.brabevel.core.map.models.PTRSearchAction
import com.brabevel.core.map.models.PoiDetailsModel
import com.brabevel.core.map.models.events_listeners.SearchEventsListener
import nativecore.NativeCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsManagerImplTest {
    @After
    fun reset() = NativeCore.reset()

    @Test
    fun eventsReachTheCoreWithThePoiSiteBuildingAndLevelTheyName() {
        val pointr = TestSdk.start()
        val site = TestSdk.site(pointr)
        val library = pointr.poiManager.getPoiByIdentifier(site, "p3")!!
        // Starting the SDK and fetching p3 record events of their own; clearing here keeps only
        // the four calls below.
        NativeCore.analyticsEvents.clear()

        pointr.analyticsManager.addPoiInteractionEvent(library, PTRPoiInteractionEventAction.Details, PTRPoiEventOrigin.MapClick)
        // buildings[1] is South Hall (20), and its first level has index -1, as the expected map
        // shows.
        pointr.analyticsManager.addDisplayMapEvent(site.buildings[1].levels[0])
        pointr.analyticsManager.addQuickAccessEvent(ActionStatus.Selected, "Food & Drink", 3)
        // A search listener's "show details" is recorded as a selection with its origin.
        (pointr.analyticsManager as SearchEventsListener).onSearchEventForPoiWithOrigin(
            PTRSearchAction.ShowPoiDetail, PoiDetailsModel(library, 10, true), PTRPoiEventOrigin.Categories)

        assertEquals(
            listOf(
                mapOf("event" to "poiInteraction", "action" to 1, "origin" to 1, "poi" to "p3", "poiSite" to 1, "poiBuilding" to 10, "poiLevel" to 1),
                mapOf("event" to "displayMap", "site" to 1, "building" to 20, "level" to -1),
                mapOf("event" to "quickAccess", "actionStatus" to 1, "category" to "Food & Drink", "resultCount" to 3),
                mapOf("event" to "poiInteraction", "action" to 0, "origin" to 2, "poi" to "p3", "poiSite" to 1, "poiBuilding" to 10, "poiLevel" to 1)
            ),
            NativeCore.analyticsEvents
        )
    }

    @Test
    fun everyPoiManagerCallRecordsAnSdkUse() {
        val pointr = TestSdk.start()
        NativeCore.analyticsEvents.clear()
        pointr.poiManager.getPoiByIdentifier(TestSdk.site(pointr), "p1")
        // getPois(site) delegates to getPois(site, types): both record a use.
        pointr.poiManager.getPois(TestSdk.site(pointr))
        // Three in all: one from getPoiByIdentifier, and two from getPois(site) because the
        // overload it delegates to records as well.
        assertEquals(3, NativeCore.analyticsEvents.count { it["event"] == "sdkUse" })
    }
}
