/*
 * Tests the opening-hour status, distance texts and duration texts that Utils produces. For
 * schedule checks the default time zone is replaced by a whole-hour GMT zone in which the local
 * hour is fixed, noon unless a test asks otherwise. Slots a few hours either side of now therefore
 * never cross midnight. time() builds schedule times relative to now, status() wraps slots into a
 * seven-day schedule, and hhmm() formats with the same formatter Utils uses. Expected texts thus
 * follow the device locale, and the real zone is restored after each test.
 */
package com.brabevel.core.util

import com.brabevel.core.TestSdk
import com.brabevel.core.map.models.PTRPoiDaySchedule
import com.brabevel.core.map.models.PTRPoiOpenState
import com.brabevel.core.map.models.PTRPoiScheduleTime
import com.brabevel.core.map.models.PTRPoiTimeSlot
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.positioning.model.PositioningTypes
import com.brabevel.core.util.CppSharedPtr
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import nativecore.NativeCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val zone = TimeZone.getDefault()
    private lateinit var now: Calendar

    /** A fixed zone in which the hour is now [localHour] (or the next), so tests need not mind midnight. */
    private fun zoneWithLocalHour(localHour: Int) {
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // The offset is the wanted hour minus the UTC hour, wrapped into -11..+12. For example,
        // UTC 23 with wanted hour 1 gives -22, which becomes +2.
        var offset = localHour - utcHour
        if (offset < -11) offset += 24
        if (offset > 12) offset -= 24
        // %+d always writes a sign, giving names such as "GMT+2" or "GMT-5", and Locale.ROOT keeps
        // the digits ASCII.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", offset)))
        // Read after the zone change so its fields are local to the new zone; every time in a test
        // is measured from this one instant.
        now = Calendar.getInstance()
    }

    @Before
    fun noonZone() = zoneWithLocalHour(12)

    @After
    fun restore() {
        TimeZone.setDefault(zone)
        NativeCore.reset()
    }

    /**
     * Calendar numbers Sunday 1 to Saturday 7, so (d+5)%7 maps Monday (2) to 0 and Sunday (1) to
     * 6, matching the day keys given to the schedule.
     */
    private val todayKey get() = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7

    private fun time(minutesFromNow: Int, offset: Int = PositioningTypes.INVALID_INTEGER): PTRPoiScheduleTime {
        // Minutes since midnight plus the shift. At 12:xx, shifts from -120 to +300 stay between
        // 10:xx and 17:xx, so minutes/60 stays a valid hour.
        val minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + minutesFromNow
        return PTRPoiScheduleTime(minutes / 60, minutes % 60, offset)
    }

    private fun status(vararg slots: Pair<Int, PTRPoiTimeSlot>) =
        Utils.checkStatusOfPoi(PTRPoiDaySchedule((0..6).associateWith { day -> slots.filter { it.first == day }.map { it.second } }), context)

    private fun hhmm(t: PTRPoiScheduleTime): String = Utils.getTimeFormatter(context)
        .format((now.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, t.hours); set(Calendar.MINUTE, t.minutes) }.time)

    @Test
    fun openingHoursStatusAndText() {
        // A 00:00 to 00:00 slot on all seven days reads as open all the time.
        val allDay = PTRPoiTimeSlot(PTRPoiScheduleTime(0, 0, 0), PTRPoiScheduleTime(0, 0, 0))
        assertEquals(PTRPoiOpenState.open247, status(*(0..6).map { it to allDay }.toTypedArray()).state)

        val open = status(todayKey to PTRPoiTimeSlot(time(-120), time(120)))
        assertEquals(PTRPoiOpenState.open, open.state)
        assertEquals("Closes ${hhmm(time(120))}", open.statusText)
        // Ten minutes before closing counts as closing soon while two hours does not. Likewise
        // opening in 10 minutes is opensSoon while opening in 180 is closed.
        assertEquals(PTRPoiOpenState.closesSoon, status(todayKey to PTRPoiTimeSlot(time(-120), time(10))).state)
        val opensSoon = status(todayKey to PTRPoiTimeSlot(time(10), time(180)))
        assertEquals(PTRPoiOpenState.opensSoon, opensSoon.state)
        assertEquals("Opens ${hhmm(time(10))}", opensSoon.statusText)
        assertEquals(PTRPoiOpenState.closed, status(todayKey to PTRPoiTimeSlot(time(180), time(300))).state)
        assertEquals(PTRPoiOpenState.unknown, status().state)
    }

    @Test
    fun aSlotShiftedAcrossMidnightStartsOnThePreviousDay() {
        // At about 01:00, today's 01:00-09:00 at an offset three hours ahead of the device runs
        // from yesterday 22:00 to 06:00 today: it is open now.
        zoneWithLocalHour(1)
        // rawOffset is in milliseconds, so dividing by 60000 gives the device offset in minutes,
        // and +180 puts the slot three hours ahead. On GMT+1 that is 240, and 01:00 at +240 is
        // 22:00 the previous day in device time.
        val offset = TimeZone.getDefault().rawOffset / 60000 + 180
        val info = status(todayKey to PTRPoiTimeSlot(PTRPoiScheduleTime(1, 0, offset), PTRPoiScheduleTime(9, 0, offset)))
        assertEquals(PTRPoiOpenState.open, info.state)
        // hhmm only sets hour and minute, so the expected closing text is 06:00 in device time.
        assertEquals("Closes ${hhmm(PTRPoiScheduleTime(6, 0, offset))}", info.statusText)
    }

    @Test
    fun distanceAndDurationTexts() {
        val ui = TestSdk.start().configurationManager.globalConfiguration.userInterfaceConfiguration
        // Going by the expected texts, unit 1 gives metric and unit 2 gives imperial. 1534 m reads
        // 1.5 km, 100 m is 328.08 ft, 2000 m is 1.24 mi.
        ui.distanceUnit = 1
        assertEquals("50 m", Utils.convertDistanceByLocale(50.0, context))
        assertEquals("1.5 km", Utils.convertDistanceByLocale(1534.0, context))
        ui.distanceUnit = 2
        assertEquals("328 ft", Utils.convertDistanceByLocale(100.0, context))
        assertEquals("1.2 mi", Utils.convertDistanceByLocale(2000.0, context))
        // Under the 5 m threshold the threshold is shown, in the unit of the label.
        assertEquals("Less than 16 ft", Utils.convertDistanceByLocale(Path(CppSharedPtr(0), 3.0), context))
        ui.distanceUnit = 1
        assertEquals("Less than 5 m", Utils.convertDistanceByLocale(Path(CppSharedPtr(0), 3.0), context))

        // These cases fix that anything under 120 s reads "1 min": below a minute is raised to 1,
        // and 119 s is not rounded to 2.
        assertEquals("1 min", Utils.convertDurationInSecondsToText(30))
        assertEquals("1 min", Utils.convertDurationInSecondsToText(119))
        // 3725 s is 3600 + 120 + 5; passing true keeps only the largest unit.
        assertEquals("1 hour, 2 min, 5 sec", Utils.NamedTimeUnit.convertSecondsToDurationString(3725, false, context))
        assertEquals("1 hour", Utils.NamedTimeUnit.convertSecondsToDurationString(3725, true, context))
        assertEquals("Less than 1 min", Utils.NamedTimeUnit.convertSecondsToDurationString(59, false, context))
    }
}
