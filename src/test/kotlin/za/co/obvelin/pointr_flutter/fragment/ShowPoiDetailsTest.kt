package za.co.obvelin.pointr_flutter.fragment

import com.brabevel.PoiDetailsViewBinding
import com.brabevel.core.TestWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShowPoiDetailsTest {
    private val w by lazy { TestWidget() }

    @After
    fun reset() = TestWidget.reset()

    @Test
    fun showPoiDetailsShowsThePoiOnItsLevelWithTheSheetOfItsDetails() {
        val sheet = w.widget.mapWidgetBinding!!.poiDetailView
        assertEquals(listOf("map showPoiDetails -> null"), w.run("""map showPoiDetails {"poiIdentifier":"p1"}"""))
        val texts = w.texts(sheet)
        assertEquals(listOf("Coffee Corner", "Ground Floor / North Hall", "Close", "4.5 / 5 (120)", "$$$$", "Directions"), texts.take(6))
        // Then the opening state of the hour (Open or Closed, and the next change), then the rest.
        assertEquals(listOf("Call", "Website", "Wi-Fi", "Vegan options", "Fresh coffee, pastries and light lunches by the main hall."), texts.takeLast(5))
        val binding = PoiDetailsViewBinding.bind(sheet)
        assertTrue(binding.openingHoursText.isShown && binding.poiDetailImagesRecyclerView.isShown)
        assertEquals(2, binding.poiDetailImagesRecyclerView.adapter!!.itemCount)
        assertTrue(sheet.bottomSheet.behavior.peekHeight > 0)
        assertEquals("p1", w.widget.mapFragment!!.highlightedPoi!!.id)

        // A POI of the other building: that building, on the POI's level.
        w.run("""map showPoiDetails {"poiIdentifier":"p6"}""")
        assertEquals("Burger Place", w.texts(sheet).first())
        assertEquals("South Hall" to "Basement", w.widget.building!!.title to w.widget.level!!.title)

        assertEquals(listOf("map showPoiDetails -> error MISSING_POI_ID poiIdentifier is required"), w.run("""map showPoiDetails {"poiIdentifier":""}"""))
        assertEquals(listOf("map showPoiDetails -> error POI_NOT_FOUND No POI p9 in Riverside Campus"), w.run("""map showPoiDetails {"poiIdentifier":"p9"}"""))
    }
}
