/*
 * Feeds positions through TestWidget and checks that the user marker follows the map's level and
 * that tracking follows the position. While not tracking, a fix on another level leaves the map
 * where it is and hides the marker. While tracking, the map changes to the user's level. Losing
 * the position clears the marker and makes tracking unavailable.
 */
package com.brabevel.core.map.views

import com.brabevel.core.TestWidget
import com.brabevel.core.TestWidget.Companion.settle
import com.brabevel.core.map.models.MapTrackingMode
import nativecore.NativeCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPositionListenerTest {
    /**
     * TestWidget holds static state, so it is cleared after each test.
     */
    @After
    fun reset() = TestWidget.reset()

    @Test
    fun thePositionShowsOnItsLevelWhichTheMapFollowsWhileTrackingAndIsLostAndFound() {
        val t = TestWidget()
        t.feed(51.5030, -0.1270)
        assertTrue(t.userShown())
        // Not tracking: the map stays on its level, where the user is not.
        t.feed(51.5034, -0.1278, level = 1)
        assertEquals(0, t.widget.level!!.index)
        assertFalse(t.userShown())
        // Tracking: the map follows the user's level.
        t.widget.mapTrackingModeButton!!.performClick()
        t.feed(51.5034, -0.1278, level = 2)
        assertEquals(2, t.widget.level!!.index)
        assertTrue(t.userShown())

        NativeCore.losePosition()
        settle(300)
        // After the position is lost the user source holds no features, so no marker is drawn.
        assertEquals(0, t.features(PTRMapFragment.USER_SOURCE).size)
        assertEquals(MapTrackingMode.NOT_AVAILABLE, t.map.currentTrackingMode)
        t.feed(51.5036, -0.1286, level = 2)
        assertTrue(t.userShown())
        // A new fix makes tracking available again, but at NO_TRACKING rather than the mode in use
        // before the position was lost.
        assertEquals(MapTrackingMode.NO_TRACKING, t.map.currentTrackingMode)
    }
}
