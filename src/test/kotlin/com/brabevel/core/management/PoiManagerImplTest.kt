/*
 * Checks the POI manager's lookups, search and details against the example content, with the SDK
 * started fresh for each test. Lookups by id, external id, type, building, level, name and
 * category return POIs in content order. Lookups that find nothing give null or an empty list, and
 * with the core reset and no content every list is empty. Search matches name, keyword or type
 * regardless of case, and ranks names that start with the text first. POI wrappers are equal when
 * they wrap the same native POI, and they survive a parcel round trip.
 */
package com.brabevel.core.management

import android.os.Parcel
import com.brabevel.core.TestSdk
import com.brabevel.core.poi.models.Poi
import nativecore.NativeCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PoiManagerImplTest {
    private lateinit var pointr: Pointr
    /**
     * Read through pointr on every access, so reassigning pointr in a test switches to the new
     * instance's manager.
     */
    private val poiManager get() = pointr.poiManager

    @Before
    fun start() {
        pointr = TestSdk.start()
    }

    @After
    fun reset() = NativeCore.reset()

    /**
     * Compares by id and keeps the order, since ordering is part of what the tests check.
     */
    private fun ids(pois: List<Poi>) = pois.map { it.id }

    @Test
    fun everyLookUpAnswersFromTheContent() {
        val site = TestSdk.site()
        val north = site.buildings.first { it.internalIdentifier == 10 }
        val south = site.buildings.first { it.internalIdentifier == 20 }
        assertEquals("Library", poiManager.getPoiByIdentifier(site, "p3")!!.name)
        assertEquals("p5", poiManager.getPoiByExternalIdentifier(site, "ext-pharmacy")!!.id)
        assertEquals(listOf("p1", "p2", "p3", "p4", "p5", "p6", "p7"), ids(poiManager.getPois(site).poiList))
        // The type filter keeps only the two cafés.
        assertEquals(listOf("p1", "p2"), ids(poiManager.getPois(site, listOf("cafe")).poiList))
        // Building scope: North Hall (10) holds these four POIs across all its levels.
        assertEquals(listOf("p1", "p3", "p4", "p7"), ids(poiManager.getPois(north).poiList))
        assertEquals(listOf("p6"), ids(poiManager.getPois(south.levels.first { it.index == -1 }).poiList))
        assertEquals(listOf("p1", "p2"), ids(poiManager.getPoisWithName(site, "coffee corner").poiList))
        // p1 and p2 share the name Coffee Corner, so they form the only group.
        assertEquals(listOf("Coffee Corner"), poiManager.getPois(site).poiGroupList.map { it.name })
        assertEquals(listOf("Food & Drink", "Health", "Services"), poiManager.categories.map { it.title })
        assertEquals(listOf("Food & Drink", "Health"), poiManager.getCategories(south).map { it.title })
        val food = poiManager.categories.first()
        // A null building means the whole site; passing South Hall keeps only its food POIs, p2
        // and p6.
        assertEquals(listOf("p1", "p2", "p6"), ids(poiManager.getPois(site, null, food)))
        assertEquals(listOf("p2", "p6"), ids(poiManager.getPois(site, south, food)))
        // Each type appears once, even though p1 and p2 are both cafés, in the order the POIs
        // first use them.
        assertEquals(listOf("cafe", "library", "entrance", "pharmacy", "restaurant", "restroom"), poiManager.getAllPoiTypes(site))
        assertTrue(poiManager.hasContentForSite(site))
        // The farthest POI from the main entrance is the pharmacy at the far end of South Hall.
        assertEquals("p5", poiManager.getFarthestPoi(poiManager.getPoiByIdentifier(site, "p4")!!)!!.id)
    }

    @Test
    fun lookUpsThatFindNothingFallBack() {
        val site = TestSdk.site()
        assertNull(poiManager.getPoiByIdentifier(site, "nope"))
        assertNull(poiManager.getPoiByExternalIdentifier(site, "nope"))
        assertEquals(emptyList<Poi>(), poiManager.getPoisWithName(site, "nope").poiList)

        // With the licence refused the core holds no content: every list falls back to empty.
        NativeCore.reset()
        // A fresh Pointr with no start and no content; the getter reads this instance from now on.
        pointr = Pointr.with(org.robolectric.RuntimeEnvironment.getApplication(), com.brabevel.core.management.models.PTRParams())
        assertEquals(emptyList<Poi>(), poiManager.getPois(site).poiList)
        assertEquals(emptyList<Poi>(), poiManager.getPois(site.buildings[0], listOf("cafe"), true).poiList)
        assertNull(poiManager.getPoiByIdentifier(site, "p1"))
        assertTrue(poiManager.categories.isEmpty())
    }

    @Test
    fun searchMatchesNameKeywordOrTypeWithNamesStartingWithTheTextFirst() {
        val site = TestSdk.site()
        // Case is ignored, so COFFEE matches both Coffee Corners.
        assertEquals(listOf("p1", "p2"), ids(poiManager.searchPois(site, "COFFEE").poiList))
        assertEquals(listOf("p6"), ids(poiManager.searchPois(site, "fries").poiList))
        // A partial word still matches: pharm finds the pharmacy.
        assertEquals(listOf("p5"), ids(poiManager.searchPois(site, "pharm").poiList))
        // "re": Restroom starts with it, Library's type does not, Coffee Corner and Main Entrance contain it.
        assertEquals("p7", poiManager.searchPois(site, "re").poiList.first().id)
        // Scoped to South Hall, only its Coffee Corner, p2, matches.
        assertEquals(listOf("p2"), ids(poiManager.searchPois(site.buildings[1], "coffee").poiList))
        // Text made only of spaces matches nothing rather than everything.
        assertEquals(emptyList<String>(), ids(poiManager.searchPois(site, "  ").poiList))
        // The type list limits the search to library POIs.
        assertEquals(listOf("p3"), ids(poiManager.searchPois(site, "study", listOf("library")).poiList))
    }

    @Test
    fun poiDetailsComeFromTheContent() {
        val site = TestSdk.site()
        val coffee = poiManager.getPoiByIdentifier(site, "p1")!!
        assertEquals(4.5f, coffee.rating)
        assertEquals(120, coffee.numberOfRatings)
        assertEquals(listOf("Wi-Fi", "Vegan options"), coffee.tags)
        assertEquals(listOf("Call", "Website"), coffee.buttons.map { it.name })
        // The opening-hours map holds seven entries.
        assertEquals(7, coffee.openHours!!.mapOfTimeSlots.size)
        // The POI's level resolves to a Level object, which gives its title.
        assertEquals("First Floor", poiManager.getPoiByIdentifier(site, "p3")!!.level!!.title)
        // Logo and tags fall back to the feature's extra data.
        val south = poiManager.getPoiByIdentifier(site, "p2")!!
        assertEquals("https://content.invalid/logos/coffee-south.png", south.logo)
        assertEquals(listOf("Terrace"), south.tags)
        // Identity is the native POI's: two wrappers of one POI are equal, a parcel brings it back.
        assertEquals(coffee, poiManager.getPoiByExternalIdentifier(site, "ext-coffee-north"))
        assertNotEquals(coffee, south)
        val parcel = Parcel.obtain()
        coffee.writeToParcel(parcel, 0)
        // Rewinds the parcel before reading, or createFromParcel would start reading at the end.
        parcel.setDataPosition(0)
        assertEquals(coffee, Poi.CREATOR.createFromParcel(parcel))
        // These two distinct POIs also have distinct hash codes.
        assertFalse(coffee.hashCode() == south.hashCode())
    }
}
