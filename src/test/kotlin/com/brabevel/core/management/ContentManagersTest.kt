/*
 * Checks how content loaded behind the licence check reaches the managers and their listeners.
 * Before loading there is no site. Loading notifies the site listener, then the feature-type
 * listener, and sites can then be found by id or identifier with their buildings, levels, graph
 * and obstacles. loadDataForSite makes the data manager's listener calls in a fixed sequence and
 * marks the site ready, and a removed listener hears no more. A site with no buildings has no
 * graph, obstacle or POI content.
 */
package com.brabevel.core.management

import com.brabevel.core.TestSdk
import com.brabevel.core.featuretype.FeatureTypeCoordinator
import com.brabevel.core.management.models.DataType
import com.brabevel.core.management.models.ErrorMessage
import com.brabevel.core.management.models.PTRParams
import com.brabevel.core.management.models.Site
import nativecore.NativeCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentManagersTest {
    @After
    fun reset() = NativeCore.reset()

    @Test
    fun contentPerSiteAndItsListeners() {
        // Created without starting or loading content, so lookups find nothing until
        // runBehindLicenceCheck runs below.
        val pointr = Pointr.with(RuntimeEnvironment.getApplication(), PTRParams())
        val heard = mutableListOf<String>()
        pointr.siteManager.addListener(object : SiteManager.Listener {
            override fun onSiteManagerDataChanged() { heard.add("sites") }
        })
        pointr.featureTypeCoordinator.addListener(object : FeatureTypeCoordinator.Listener {
            override fun onFeatureTypeCoordinatorFeatureTypesChanged() { heard.add("featureTypes") }
        })
        // Before the core runs there is no content.
        assertNull(pointr.siteManager.getSite(1))

        NativeCore.runBehindLicenceCheck(TestSdk.campus)
        // Each listener heard exactly one change, and the site listener heard it first.
        assertEquals(listOf("sites", "featureTypes"), heard)
        val site = pointr.siteManager.getSite("riverside")!!
        // Looking the site up by identifier and by numeric id gives the same site.
        assertEquals(site, pointr.siteManager.getSite(1))
        assertEquals(listOf("North Hall", "South Hall"), site.buildings.map { it.title })
        assertEquals(listOf(-1, 0, 1), site.buildings[1].levels.map { it.index })
        assertTrue(pointr.graphManager.hasContentForSite(site))
        assertTrue(pointr.obstacleManager.hasContentForSite(site))
        // isOfClass0 holds for stairs on site 1 and not for cafe.
        assertTrue(pointr.featureTypeCoordinator.isOfClass0(pointr.cppSharedPtr, "stairs", 1))
        assertFalse(pointr.featureTypeCoordinator.isOfClass0(pointr.cppSharedPtr, "cafe", 1))

        heard.clear()
        val listener = object : DataManager.Listener {
            override fun onDataManagerStartDataManagementForSite(site: Site, notSkipped: Boolean) { heard.add("start") }
            override fun onDataManagerEndProcessingDataForSite(site: Site, dataType: DataType?, isOnlineData: Boolean, isSuccessful: Boolean, errors: List<ErrorMessage>?) { heard.add("$dataType") }
            override fun onDataManagerReadyForSite(site: Site) { heard.add("ready") }
            override fun onDataManagerCompleteAllForSite(site: Site, forced: Boolean, completed: Boolean, errors: List<*>?) { heard.add("complete $completed") }
        }
        pointr.dataManager.addListener(listener)
        // Having content isn't enough: the site is ready only after loadDataForSite has run.
        assertFalse(pointr.dataManager.isSiteContentReady(site))
        pointr.dataManager.loadDataForSite(site)
        assertTrue(pointr.dataManager.isSiteContentReady(site))
        // One start, then one end per data type in the order Map, Poi, Graph, Obstacle, then ready
        // and complete.
        assertEquals(listOf("start", "Map", "Poi", "Graph", "Obstacle", "ready", "complete true"), heard)

        pointr.dataManager.removeListener(listener)
        pointr.dataManager.loadDataForSite(site)
        // Still 7, because the removed listener wasn't called on the second load.
        assertEquals(7, heard.size)
    }

    @Test
    fun aSiteWithoutGraphOrObstaclesHasNoSuchContent() {
        // The site has no buildings, so none of the managers finds content for it.
        val pointr = TestSdk.start("""{"sites":[{"id":5,"title":"Empty","buildings":[]}]}""")
        val site = pointr.siteManager.getSite(5)!!
        assertFalse(pointr.graphManager.hasContentForSite(site))
        assertFalse(pointr.obstacleManager.hasContentForSite(site))
        assertFalse(pointr.poiManager.hasContentForSite(site))
    }
}
