/*
 * Checks that the map widget's AR button follows the shadowed AR controller: hidden without AR
 * support, shown but disabled until guidance becomes available, and, once enabled, a click starts
 * guidance to the destination of the route currently being followed.
 */
package com.brabevel.core.map.handlers

import android.view.View
import com.brabevel.core.TestWidget
import com.brabevel.core.TestWidget.Companion.settle
import com.brabevel.core.poi.models.Poi
import nativecore.ShadowArController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArEventsHandlerTest {
    /**
     * Both the AR shadow and TestWidget keep static state between tests, so each test clears them
     * here.
     */
    @After
    fun reset() {
        ShadowArController.reset()
        TestWidget.reset()
    }

    @Test
    fun withArSupportedGuidanceEnablesTheButtonWhoseClickStartsItToTheRoutesDestination() {
        ShadowArController.setArSupported(true)
        val t = TestWidget()
        val button = t.binding.arButton
        assertEquals(View.VISIBLE, button.visibility)
        assertFalse(button.isEnabled)
        ShadowArController.setGuidanceAvailable(true)
        // Guidance availability reaches the button asynchronously, so the test lets 300 ms pass
        // before checking that it is enabled.
        settle(300)
        assertTrue(button.isEnabled)
        t.feed(51.5030, -0.1270)
        t.run("""map navigateToPoi {"poiIdentifier":"p3"}""")
        button.performClick()
        settle(300)
        assertEquals(listOf("p3"), ShadowArController.guidanceStarts.map { (it as Poi).id })
    }

    @Test
    fun withoutArSupportTheButtonIsHidden() {
        // setArSupported is never called in this test, so the reset shadow reports no AR support.
        assertEquals(View.GONE, TestWidget().binding.arButton.visibility)
    }
}
