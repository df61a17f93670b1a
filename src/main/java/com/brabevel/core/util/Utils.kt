/*
 * Collects the library's shared helpers in a companion object: keyboard and view checks, intents,
 * HTML text, animations, and unit-aware distance and duration strings, some of which call native
 * functions loaded when the companion is first initialised. The largest part turns a weekly
 * opening schedule into an open or closed status. checkStatusOfPoi builds one start/end Calendar
 * pair per schedule day, shifting schedule times into the device's zone. checkPoiState then tests
 * the current instant against those pairs and, through checkClosingTime, follows back-to-back open
 * days to find when the place really closes. Distance helpers read the global user-interface
 * configuration for the unit and a minimum threshold, falling back to the locale.
 */
package com.brabevel.core.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.transition.Fade
import android.transition.Slide
import android.transition.TransitionSet
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StyleRes
import com.google.gson.Gson
import com.brabevel.core.R
import com.brabevel.core.geometry.GeoPoint
import com.brabevel.core.management.Pointr
import com.brabevel.core.map.models.PTRPoiDaySchedule
import com.brabevel.core.map.models.PTRPoiOpenInformation
import com.brabevel.core.map.models.PTRPoiOpenState
import com.brabevel.core.map.models.PTRPoiScheduleTime
import com.brabevel.core.map.models.PTRPoiTimeSlot
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.pathfinding.model.LiveDirection
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.model.PathDirection
import com.brabevel.core.poi.models.Poi
import com.brabevel.core.positioning.model.PositioningTypes
import com.brabevel.core.util.internal.DistanceAndBearing
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * Holds no instance state; everything is reached through the companion object and the nested
 * types.
 */
class Utils {
    companion object {
        /**
         * Runs once, when the companion is first used, so the external functions declared below
         * are bound before any of them is called; if the library cannot be loaded, this
         * initialiser fails.
         */
        init {
            System.loadLibrary("multiplatform")
        }

        fun stripDeepLinkUrl(deepLinkUrl: String): String {
            if (deepLinkUrl.isEmpty())
                return deepLinkUrl

            val deepLinkPartsAfterSuffix = deepLinkUrl.split("://")
            return if (deepLinkPartsAfterSuffix.size >= 2) deepLinkPartsAfterSuffix[1] else deepLinkUrl
        }

        /**
         * Serialises any object to JSON with a new Gson instance on each call, so no Gson settings
         * are shared between callers.
         */
        fun toString(value: Any): String {
            return Gson().toJson(value)
        }

        /**
         * Does nothing for a null view or a view without a context. Otherwise it asks the input
         * method to close the keyboard attached to the view's window, so any view in that window
         * can be passed.
         */
        fun hideKeyboard(view: View?) {
            if(view == null || view.context == null)
                return

            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        /**
         * Focus is requested before asking for the keyboard because the input method shows it for
         * the focused view.
         */
        fun showKeyboard(view: EditText) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            view.requestFocus()
            imm.showSoftInput(view, 0)
        }

        /**
         * Keeps the calendar's date and sets the time of day. Seconds and milliseconds are zeroed
         * so that start and end times built this way compare exactly by timeInMillis.
         */
        fun Calendar.setSameHourAndMins(hour: Int, min: Int) {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, min)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        /**
         * True only for a slot whose start and end are both 00:00 in the schedule's own time,
         * which is the case getTimePairFromTimeSlot turns into a full 24-hour span.
         */
        internal fun isBothMidnight(ptrPoiTimeSlot: PTRPoiTimeSlot): Boolean = ptrPoiTimeSlot.startTime.hours == 0 && ptrPoiTimeSlot.startTime.minutes == 0 && ptrPoiTimeSlot.endTime.hours == 0 && ptrPoiTimeSlot.endTime.minutes == 0

        //Return time in minutes
        private fun getTimeInMinutesFromScheduleTime(poiScheduleTime: PTRPoiScheduleTime, startTime: Calendar): Int {
            // Minutes since midnight as written in the schedule, before any zone shift; 09:30
            // gives 570.
            var returnMinutes =
                    (poiScheduleTime.hours * 60) +
                            poiScheduleTime.minutes

            // An offset equal to INVALID_INTEGER means the time carries no zone, so it is used as
            // local time without shifting.
            if (poiScheduleTime.offsetMinutes != PositioningTypes.INVALID_INTEGER) {
                //Negate the schedule offset and add the local offset
                val negatedOffset = (-poiScheduleTime.offsetMinutes)
                // Shifts the time from the schedule's zone to the device's: 09:00 at offset 180 on
                // a device at offset 60 gives 540 - 180 + 60 = 420, which is 07:00.
                val totalOffset = negatedOffset + getLocalOffsetInMinutes()
                returnMinutes += totalOffset
            }

            // Results outside one day are wrapped, and the passed calendar, which the caller has
            // already set to the slot's weekday, moves by a day to match. 01:00 at offset 180 on a
            // device at 0 gives 60 - 180 = -120, then 1320 (22:00) on the previous day. Exactly
            // 1440 is not wrapped; the caller then sets hour 24, which a lenient Calendar rolls to
            // 00:00 of the next day.
            if (returnMinutes < 0) {
                //add 24 hours to account for the time zone shift, and subtract one day
                returnMinutes += 24 * 60
                startTime.add(Calendar.DAY_OF_YEAR, -1)
            } else if (returnMinutes > 24 * 60) {
                //negate 24 hours to account for the time zone shift, and add one day
                returnMinutes -= 24 * 60
                startTime.add(Calendar.DAY_OF_YEAR, 1)
            }

            return returnMinutes
        }

        /**
         * Uses the zone's raw offset, which leaves out daylight saving time; a zone at UTC+5:30
         * gives 19800000 ms, which is 330 minutes.
         */
        fun getLocalOffsetInMinutes(): Int {
            //getRawOffset is in milliseconds
            return TimeZone.getDefault().rawOffset / 1000 / 60
        }

        /**
         * Builds the start and end instants of one slot. Each calendar starts at now, is set to
         * the given Calendar weekday, may be moved a day by the zone shift, and then gets the
         * shifted hour and minute. Start and end are shifted separately, so they can land on
         * different days.
         */
        private fun getTimePairFromTimeSlot(timeSlot: PTRPoiTimeSlot, dayOfWeek: Int): Pair<Calendar, Calendar> {
            val startTimeCal = Calendar.getInstance(Locale.getDefault())
            // Setting DAY_OF_WEEK stays within the current week, so the pair may lie before today
            // when that weekday has already passed this week.
            startTimeCal[Calendar.DAY_OF_WEEK] = dayOfWeek
            val startTime = timeSlot.startTime
            val fromMinutes = getTimeInMinutesFromScheduleTime(startTime, startTimeCal)
            val hoursStartTime = fromMinutes / 60
            val minutesStartTime = fromMinutes % 60
            startTimeCal.setSameHourAndMins(hoursStartTime, minutesStartTime)

            val endTimeCal = Calendar.getInstance(Locale.getDefault())
            endTimeCal[Calendar.DAY_OF_WEEK] = dayOfWeek
            val endTime = timeSlot.endTime
            val toMinutes = getTimeInMinutesFromScheduleTime(endTime, endTimeCal)
            val hoursEndTime = toMinutes / 60
            val minutesEndTime = toMinutes % 60
            endTimeCal.setSameHourAndMins(hoursEndTime, minutesEndTime)
            // An end at or before the start means the slot runs past midnight, for example
            // 22:00-02:00. It also means 00:00-00:00, which becomes a full 24-hour span. Both ends
            // are compared as instants, each already moved to its day in the device's zone.
            if (!endTimeCal.after(startTimeCal)) {
                //poi closes next day
                endTimeCal.add(Calendar.DAY_OF_YEAR, 1)
            }
            return Pair(startTimeCal, endTimeCal)
        }

        /**
         * Turns a day schedule into Calendar pairs and hands them to checkPoiState. Keys are the
         * schedule's day numbers, 0 for Monday to 6 for Sunday, converted to Calendar weekdays.
         * checkClosingTime treats list position as day order, taking index + 1 modulo 7 as the
         * next day, so the map is expected to iterate the days consecutively.
         */
        internal fun checkStatusOfPoi(ptrPoiDaySchedule: PTRPoiDaySchedule, context: Context): PTRPoiOpenInformation {

            val map = ptrPoiDaySchedule.mapOfTimeSlots
            // mapTo fills a list presized to the map, with one pair per entry in the map's
            // iteration order.
            val listOfTimePairs: MutableList<Pair<Calendar, Calendar>> = map.mapTo(ArrayList(map.size)) {
                if (it.value.isNotEmpty()) {
                    //Only the first time slot of the day is used
                    getTimePairFromTimeSlot(it.value[0], convertPointrKeyToAndroidKey(it.key))
                } else {
                    // A day with no slots becomes a zero-length pair at 00:00 of that weekday.
                    // Later code recognises a closed day by start and end sharing the same
                    // timeInMillis, which the copy guarantees because both keep the same leftover
                    // milliseconds.
                    val calFrom = Calendar.getInstance(Locale.getDefault())
                    calFrom[Calendar.DAY_OF_WEEK] = convertPointrKeyToAndroidKey(it.key)
                    calFrom[Calendar.HOUR_OF_DAY] = 0
                    calFrom[Calendar.MINUTE] = 0
                    calFrom[Calendar.SECOND] = 0
                    val calTo = calFrom.copy()
                    Pair(calFrom, calTo)
                }
            }

            return checkPoiState(listOfTimePairs, context)
        }

        /**
         * Decides the open state at the current instant. When open, the first pair containing now
         * gives the closing time through checkClosingTime, and a null result means open around the
         * clock. When closed, it looks for a later opening today, then for the first of the
         * following seven days with a non-empty pair. Texts use the device's time format and add a
         * day name when the time falls on another weekday.
         */
        private fun checkPoiState(listOfTimePairs: List<Pair<Calendar, Calendar>>, context: Context): PTRPoiOpenInformation {
            val now = Calendar.getInstance(Locale.getDefault())
            // Only pairs that start or end on today's weekday are tested, which also keeps a slot
            // that opened yesterday and closes after midnight today.
            val listOfIntervals = listOfTimePairs.filter {
                (it.first.get(Calendar.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK) || it.second.get(Calendar.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK))
            }

            var isNowOpen = false
            var nextClosingTime: Calendar? = null
            for (interval in listOfIntervals) {
                // isBetweenDates includes both ends, so the exact opening and closing instants
                // count as open.
                if (now.isBetweenDates(interval.first, interval.second)) {
                    Plog.v("Poi is open between: ${interval.first.getTimeStringAccordingToLocale(context)} - ${interval.second.getTimeStringAccordingToLocale(context)}")
                    isNowOpen = true
                    // indexOf finds the pair by equality in the full list, giving the position
                    // checkClosingTime needs to step to the following day.
                    nextClosingTime = checkClosingTime(index = listOfTimePairs.indexOf(interval), currentTimePair = interval, listOfTimePairs = listOfTimePairs)
                    break
                }else
                    Plog.v("Poi is not open between ${interval.first.getTimeStringAccordingToLocale(context)} - ${interval.second.getTimeStringAccordingToLocale(context)}")
            }

            if (isNowOpen) {
                val statusText: String =
                        if (nextClosingTime != null) {
                            // The day name is added only when closing falls on another weekday. A
                            // Friday 22:00-02:00 slot seen on Friday evening shows 02:00 with
                            // Saturday's name.
                            if (nextClosingTime.get(Calendar.DAY_OF_WEEK) != now.get(Calendar.DAY_OF_WEEK)) {
                                "${context.getString(R.string.poi_closes_text)} ${nextClosingTime.getTimeStringAccordingToLocale(context)} (${getDayNameFromKey(convertAndroidKeyToPointrKey(nextClosingTime.get(Calendar.DAY_OF_WEEK)), context)})"
                            } else {
                                "${context.getString(R.string.poi_closes_text)} ${nextClosingTime.getTimeStringAccordingToLocale(context)}"
                            }
                        } else
                            ""

                val state: PTRPoiOpenState = if (nextClosingTime == null)
                    PTRPoiOpenState.open247
                else {
                    // isSoon compares the gap in whole minutes with Poi.poiSoonThresholdInMinutes.
                    // With a threshold of 30, closing at 18:00 seen at 17:40 gives closesSoon.
                    if (nextClosingTime.isSoon(now)) PTRPoiOpenState.closesSoon else PTRPoiOpenState.open
                }
                return PTRPoiOpenInformation(statusText, state)

            } else {
                // If no opening is found below, the empty text and the unknown state are returned.
                var timeText = ""
                var state: PTRPoiOpenState = PTRPoiOpenState.unknown

                // Takes the first pair starting on today's weekday and uses it only if its start
                // hour and minute are still ahead of now. A closed day's pair starts at 00:00, so
                // it never qualifies.
                val nextTodayTimePair = listOfTimePairs.firstOrNull {
                    it.first.get(Calendar.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK)
                }
                if (nextTodayTimePair != null &&
                    (
                            (nextTodayTimePair.first.get(Calendar.HOUR_OF_DAY) > now.get(Calendar.HOUR_OF_DAY) ||
                                    (nextTodayTimePair.first.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY) && nextTodayTimePair.first.get(Calendar.MINUTE) > now.get(Calendar.MINUTE))
                                    )
                    )
                ) {
                    timeText = "${context.getString(R.string.poi_opens_text)} ${nextTodayTimePair.first.getTimeStringAccordingToLocale(context)}"
                    state = if (nextTodayTimePair.first.isSoon(now)) PTRPoiOpenState.opensSoon else PTRPoiOpenState.closed
                } else {

                    // now is advanced day by day in the loop below, so a copy keeps the real
                    // current instant for the isSoon test. The first day checked is tomorrow.
                    val checkedTimeForSoon = now.copy()
                    now.add(Calendar.DAY_OF_WEEK, 1)
                    for (i in 0 until 7) {
                        Plog.v("Checking for day: ${now.getInformation(context)}")
                        val nextTimePair = listOfTimePairs.firstOrNull {
                            it.first.get(Calendar.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK)
                        }

                        // Days with no pair, or with a zero-length closed-day pair, are skipped.
                        // After seven days without an opening, the loop ends with the empty text
                        // and the unknown state.
                        if(nextTimePair == null || nextTimePair.first.timeInMillis == nextTimePair.second.timeInMillis)
                        {
                            Plog.v("Time pair is null for opening time. Will check another day")
                            now.add(Calendar.DAY_OF_WEEK, 1)
                            continue
                        }
                        Plog.v("Time pair found for opening time.")
                        timeText =
                                "${context.getString(R.string.poi_opens_text)} " +
                                        "${nextTimePair.first.getTimeStringAccordingToLocale(context)} " +
                                        "(${getDayNameFromKey(convertAndroidKeyToPointrKey(nextTimePair.first.get(Calendar.DAY_OF_WEEK)), context)})"

                        // isSoon compares absolute instants from the real current time, so the
                        // pair's actual date matters, not only its weekday.
                        state = if (nextTimePair.first.isSoon(checkedTimeForSoon)) PTRPoiOpenState.opensSoon else PTRPoiOpenState.closed
                        break
                    }

                    Plog.v("Returning opening time information with: $timeText - $state")
                }

                return PTRPoiOpenInformation(timeText, state)
            }
        }

        /**
         * Maps schedule day numbers (0 Monday to 6 Sunday, as getDayNameFromKey names them) to
         * Calendar weekday constants, where Calendar.SUNDAY is 1 and Calendar.MONDAY is 2. So 0
         * gives 2 and 6 gives 1, and any other key gives INVALID_INTEGER.
         */
        private fun convertPointrKeyToAndroidKey(pointrKey: Int): Int {

            return when (pointrKey) {
                0 -> 2
                1 -> 3
                2 -> 4
                3 -> 5
                4 -> 6
                5 -> 7
                6 -> 1
                else -> PositioningTypes.INVALID_INTEGER
            }
        }

        /**
         * Inverse of convertPointrKeyToAndroidKey: Calendar.SUNDAY (1) gives 6 and Calendar.MONDAY
         * (2) gives 0, and anything else gives INVALID_INTEGER.
         */
        private fun convertAndroidKeyToPointrKey(androidKey: Int): Int {

            return when (androidKey) {
                1 -> 6
                2 -> 0
                3 -> 1
                4 -> 2
                5 -> 3
                6 -> 4
                7 -> 5
                else -> PositioningTypes.INVALID_INTEGER
            }
        }

        /**
         * Follows back-to-back open days to find when an open place really closes. If the current
         * pair ends at or after the next day's start, it stays open into that day and the search
         * recurses once per day. count stops the search after one pass over the list and returns
         * null, which the caller shows as open247. Example: Monday 00:00-00:00, which ends Tuesday
         * 00:00, followed by Tuesday 00:00-17:00 returns Tuesday 17:00 when Wednesday opens later
         * than that.
         */
        private fun checkClosingTime(count: Int = 0, index: Int, currentTimePair: Pair<Calendar, Calendar>, listOfTimePairs: List<Pair<Calendar, Calendar>>): Calendar? {
            if (count >= listOfTimePairs.size)
                return null

            // Wraps after seven entries, so Sunday at position 6 is followed by position 0.
            val nextIndex = (index + 1) % 7

            //No entry for the next day: a single-entry list closes at the current closing time if it is still ahead
            if (nextIndex >= listOfTimePairs.size)
                // With between two and six entries, stepping past the end of the list returns
                // null, which the caller shows as open around the clock.
                return if (listOfTimePairs.size == 1 && Calendar.getInstance(Locale.getDefault()).timeInMillis <= currentTimePair.second.timeInMillis) currentTimePair.second else null

            //From saturday to sunday, the sunday opening time is moved to the next week
            val tempSecondCal: Calendar =
                    if (currentTimePair.second[Calendar.DAY_OF_WEEK] == Calendar.SATURDAY &&
                            listOfTimePairs[nextIndex].first[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY)
                        // When the locale's week starts on Sunday, Sunday in the current week lies
                        // before Saturday. A copy one week later is compared instead, and the
                        // stored pair is not changed.
                        listOfTimePairs[nextIndex].first.copy().apply { add(Calendar.WEEK_OF_YEAR, 1) }
                    else listOfTimePairs[nextIndex].first

            return if (currentTimePair.second.timeInMillis >= tempSecondCal.timeInMillis) {
                //Next day has no time slot
                if (listOfTimePairs[nextIndex].first.timeInMillis == listOfTimePairs[nextIndex].second.timeInMillis) {
                    // The next day is closed, so its 00:00 start is returned as the closing time,
                    // since the current pair runs up to or past that midnight.
                    listOfTimePairs[nextIndex].first
                } else {
                    //Go to next day
                    checkClosingTime(count + 1, nextIndex, listOfTimePairs[nextIndex], listOfTimePairs)
                }
            } else {
                //Closing time found
                currentTimePair.second
            }
        }

        /**
         * Key 0 is Monday through 6 for Sunday. Any other value, including INVALID_INTEGER from
         * the converters, gives the unknown string.
         */
        fun getDayNameFromKey(key: Int, context: Context): String {
            return when (key) {
                0 -> context.getString(R.string.monday)
                1 -> context.getString(R.string.tuesday)
                2 -> context.getString(R.string.wednesday)
                3 -> context.getString(R.string.thursday)
                4 -> context.getString(R.string.friday)
                5 -> context.getString(R.string.saturday)
                6 -> context.getString(R.string.sunday)
                else -> context.getString(R.string.unknown)
            }
        }

        /**
         * Passes the points' cppSharedPtr handles to the native computeDistanceAndBearing0 and
         * returns its result unchanged.
         */
        internal fun computeDistanceAndBearing(
            from: GeoPoint,
            to: GeoPoint
        ): DistanceAndBearing = computeDistanceAndBearing0(from.cppSharedPtr, to.cppSharedPtr)

        /**
         * Posts to the main thread's looper whatever thread calls it, so runnable runs on the main
         * thread after at least delay milliseconds. A new Handler is made per call, and nothing is
         * returned that could cancel the post.
         */
        fun runAfter(delay: Long, runnable: Runnable) {
            Handler(Looper.getMainLooper()).postDelayed(runnable, delay)
        }

        /**
         * @return True if the given Application is available in the system.
         */
        fun isAppInstalled(packageName: String, context: Context): Boolean {
            // getPackageInfo throws NameNotFoundException for a package it cannot find, which is
            // turned into false.
            val pm = context.packageManager
            return try {
                pm.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        /**
         * The listener removes itself before running [runnable], so it runs on the first layout pass
         * only. A null view does nothing.
         */
        fun doOnceOnGlobalLayoutOfView(view: View?, runnable: Runnable?) {
            view?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // view is non-null here: the listener is only added when view is not null.
                    view.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    runnable?.run()
                }
            })
        }

        /**
         * Checks the default locale's country code against the listed countries; any other
         * country, or a locale with no country, is treated as metric.
         */
        fun isCurrentLocaleMetric(): Boolean {
            // Countries that do not use the metric system
            val nonMetricLocaleCountries = setOf("US", "LR", "MM")
            return Locale.getDefault().country.uppercase(Locale.ROOT) !in nonMetricLocaleCountries
        }

        /**
         * A configured distanceUnit of 1 gives meters and 2 gives miles. Any other value, or no
         * configuration at all, falls back to the locale. The other overloads make the same
         * choice.
         */
        fun convertDistanceByLocale(distance: Double, context: Context): String {

            val conf = Pointr.getPointr()?.configurationManager?.globalConfiguration
                    ?.userInterfaceConfiguration

            return when (conf?.distanceUnit) {
                1 -> getDistanceInMeters(distance, context)
                2 -> getDistanceInMiles(distance, context)
                else -> if (isCurrentLocaleMetric())
                    getDistanceInMeters(distance, context)
                else
                    getDistanceInMiles(distance, context)
            }
        }

        /**
         * Unlike the plain-distance overload, the Path helpers apply the configured
         * pathDirectionThresholdInMeters minimum.
         */
        fun convertDistanceByLocale(path: Path, context: Context): String {

            val conf = Pointr.getPointr()?.configurationManager?.globalConfiguration
                    ?.userInterfaceConfiguration

            return when (conf?.distanceUnit) {
                1 -> getDistanceInMeters(path, context)
                2 -> getDistanceInMiles(path, context)
                else -> if (isCurrentLocaleMetric())
                    getDistanceInMeters(path, context)
                else
                    getDistanceInMiles(path, context)
            }
        }

        /**
         * Formats liveDirection.distance with the plain-distance helpers, so no minimum threshold
         * applies here.
         */
        fun convertDistanceByLocale(liveDirection: LiveDirection, context: Context): String {

            val conf = Pointr.getPointr()?.configurationManager?.globalConfiguration
                    ?.userInterfaceConfiguration

            val distance = liveDirection.distance

            return when (conf?.distanceUnit) {
                1 -> getDistanceInMeters(distance, context)
                2 -> getDistanceInMiles(distance, context)
                else -> if (isCurrentLocaleMetric())
                    getDistanceInMeters(distance, context)
                else
                    getDistanceInMiles(distance, context)
            }
        }

        /**
         * Returns the text together with a flag that is true when the distance was at or under the
         * threshold and the threshold value was shown instead.
         */
        fun convertDistanceByLocale(pathDirection: PathDirection, context: Context): Pair<String, Boolean> {

            val conf = Pointr.getPointr()?.configurationManager?.globalConfiguration
                    ?.userInterfaceConfiguration

            return when (conf?.distanceUnit) {
                1 -> getDistanceInMeters(pathDirection, context)
                2 -> getDistanceInMiles(pathDirection, context)
                else -> if (isCurrentLocaleMetric())
                    getDistanceInMeters(pathDirection, context)
                else
                    getDistanceInMiles(pathDirection, context)
            }
        }

        /**
         * With a threshold of 5 m, a 3 m walk shows the less_than_meters text with "5", and 2500 m
         * shows km_str with "2.5". Exactly 1000 m stays in meters. Without configuration the
         * threshold is 0, so only distances of 0 or less get the less-than text.
         */
        private fun getDistanceInMeters(path: Path, context: Context): String {

            val conf = Pointr.getPointr()?.configurationManager?.globalConfiguration
                    ?.userInterfaceConfiguration

            val minMeters = conf?.pathDirectionThresholdInMeters ?: 0f

            return if (path.walkingDistance.toFloat() <= minMeters) {
                context.getString(R.string.less_than_meters, minMeters.roundToInt().toString())
            } else if (path.walkingDistance > 1000) {
                // String.format uses the default locale, so the decimal separator may be a comma,
                // as in "2,5".
                context.getString(
                    R.string.km_str,
                    String.format("%.1f", path.walkingDistance / 1000)
                )
            } else {
                context.getString(R.string.meters_str, path.walkingDistance.roundToInt().toString())
            }
        }

        /**
         * Picks feet or miles by walkingDistanceInFeet before checking the threshold, then
         * converts the threshold to that unit for display. The threshold comparison is a strict
         * less-than, so a walk exactly equal to the threshold shows its own value.
         */
        private fun getDistanceInMiles(path: Path, context: Context): String {

            val conf = Pointr.getPointr()?.configurationManager?.globalConfiguration
                    ?.userInterfaceConfiguration

            val minMeters = conf?.pathDirectionThresholdInMeters ?: 0f
            val distanceInMiles = path.walkingDistanceInMiles

            return if (path.walkingDistanceInFeet < 1000) {
                if (path.walkingDistance.toFloat() < minMeters)
                    context.getString(R.string.less_than_feet, convertMetersToFeet(minMeters.toDouble()).roundToInt().toString())
                else
                    context.getString(R.string.feet_str, path.walkingDistanceInFeet.roundToInt().toString())
            } else {
                if (path.walkingDistance.toFloat() < minMeters)
                    context.getString(R.string.less_than_miles, String.format("%.1f", convertMetersToMiles(minMeters.toDouble())))
                else
                    context.getString(R.string.miles_str, String.format("%.1f", distanceInMiles))
            }
        }

        private fun getDistanceInMeters(
            pathDirection: PathDirection,
            context: Context
        ): Pair<String, Boolean> {

            val conf = Pointr.getPointr()?.configurationManager?.globalConfiguration
                    ?.userInterfaceConfiguration

            val minMeters = conf?.pathDirectionThresholdInMeters ?: 0f

            val isMinimalText = pathDirection.distanceInMeters <= minMeters

            // At or under the threshold, the threshold itself is shown with meters_str rather than
            // a less-than string, and the true flag tells the caller so.
            return if(isMinimalText) Pair(context.getString(R.string.meters_str, minMeters.roundToInt().toString()), true) else
            {
                if (pathDirection.distanceInMeters > 1000) Pair(context.getString(R.string.km_str,
                        String.format("%.1f", pathDirection.distanceInMeters / 1000)
                ), false) else Pair(context.getString(R.string.meters_str, pathDirection.distanceInMeters.roundToInt().toString()), false)
            }
        }


        /**
         * Same flow as the meters version, but the unit is chosen first by distanceInFeet, and the
         * threshold is converted with pathDirection.convertToFeet or convertToMiles.
         */
        private fun getDistanceInMiles(pathDirection: PathDirection, context: Context): Pair<String, Boolean> {

            val conf = Pointr.getPointr()?.configurationManager?.globalConfiguration?.userInterfaceConfiguration
            val minMeterForMile = conf?.pathDirectionThresholdInMeters ?: 0f
            val distanceInMiles = pathDirection.distanceInMiles

            val isUnder1000Feet = pathDirection.distanceInFeet < 1000
            return if(isUnder1000Feet){
                val isMinimalText = pathDirection.distanceInMeters <= minMeterForMile

                if(isMinimalText)
                {
                    val minimalValue = pathDirection.convertToFeet(minMeterForMile).roundToInt()
                    Pair(context.getString(R.string.feet_str, minimalValue.toString()), true)
                }else
                {
                    Pair(context.getString(R.string.feet_str, pathDirection.distanceInFeet.roundToInt().toString()), false)
                }
            }else
            {
                val isMinimalText = pathDirection.distanceInMeters <= minMeterForMile

                if(isMinimalText)
                {
                    val minimalValue = pathDirection.convertToMiles(minMeterForMile)
                    Pair(context.getString(R.string.miles_str, minimalValue.toString()), true)
                }else
                {
                    Pair(context.getString(R.string.miles_str, String.format("%.1f", distanceInMiles)), false)
                }
            }
        }

        /**
         * Converts the received distance to a user friendly metric string.
         *
         * @param distance - Distance in meters
         *
         * @return
         * A string containing the user friendly text of the distance.
         * Examples:
         * - 50 m
         * - 1.2 km
         */
        private fun getDistanceInMeters(distance: Double, context: Context): String {
            // The switch to kilometres happens strictly above 1000, so 1000 m shows as "1000" with
            // meters_str and 1000.4 m shows as "1.0" with km_str.
            return if (distance > 1000) {
                context.getString(
                    R.string.km_str,
                    String.format("%.1f", distance / 1000)
                )
            } else {
                context.getString(R.string.meters_str, distance.roundToInt().toString())
            }
        }

        /**
         * Chooses the unit by the distance in feet: above 1000 feet it shows miles with one
         * decimal, otherwise rounded feet. Both conversions run in native code.
         */
        private fun getDistanceInMiles(distance: Double, context: Context): String {
            val feet = convertMetersToFeet(distance)
            return if (feet > 1000) {
                val miles = convertMetersToMiles(distance)
                context.getString(
                    R.string.miles_str,
                    String.format("%.1f", miles)
                )
            } else {
                context.getString(R.string.feet_str, feet.roundToInt().toString())
            }
        }

        /**
         * Delegates to native code loaded by the companion initialiser.
         */
        fun convertMetersToFeet(meters: Double): Double {
            return metersToFeet0(meters)
        }

        /**
         * Same native delegation as convertMetersToFeet.
         */
        fun convertMetersToMiles(meters: Double): Double {
            return metersToMiles0(meters)
        }

        /**
         * Anything under a minute, including zero or negative input, shows "1 min". Longer
         * durations are truncated to whole minutes, so 119 seconds gives "1 min" and 125 gives "2
         * min".
         */
        fun convertDurationInSecondsToText(durationInSeconds: Int): String {
            return if (durationInSeconds < 60) {
                "1 min"
            } else {
                (durationInSeconds / 60).toString().plus(" min")
            }
        }

        @JvmStatic
        private external fun computeDistanceAndBearing0(
            p1GeoPoint: CppSharedPtr,
            p2GeoPoint: CppSharedPtr
        ): DistanceAndBearing

        @JvmStatic
        private external fun metersToFeet0(meters: Double): Double

        @JvmStatic
        private external fun metersToMiles0(meters: Double): Double

        /**
         * ACTION_DIAL opens the dialer with the number filled in and does not place the call. The
         * number is appended after tel: exactly as given.
         */
        fun callPhoneNumber(activity: Activity, phoneNumber: String) {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$phoneNumber")
            activity.startActivity(intent)
        }

        /**
         * API 24 and later parse with FROM_HTML_MODE_COMPACT, while older versions use the
         * single-argument form.
         */
        fun getSpannedText(text: String): Spanned {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
            } else {
                @Suppress("deprecation")
                Html.fromHtml(text)
            }
        }

        fun openWebLink(activity: Activity, url: String) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        /**
         * The mailto address goes into a chooser so the user picks a mail app. If no activity can
         * handle it, a short toast is shown in place of the exception.
         */
        fun sendEmail(activity: Activity, toEmail: String) {
            val selectorIntent = Intent(Intent.ACTION_SENDTO)
            selectorIntent.data = Uri.parse("mailto:$toEmail")

            try {
                activity.startActivity(
                    Intent.createChooser(
                        selectorIntent,
                        activity.applicationContext.getString(R.string.send_email_title)
                    )
                )
            } catch(e: ActivityNotFoundException)
            {
                Toast.makeText(activity, "No email clients installed.", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Formats with the device's time format, which follows the user's 12- or 24-hour setting,
         * in the default zone.
         */
        fun Calendar.getTimeStringAccordingToLocale(context: Context): String {
            val timeFormat = android.text.format.DateFormat.getTimeFormat(context)

            return timeFormat.format(Date(timeInMillis))
        }

        /**
         * Both ends are inclusive and are compared as instants, so weekday and zone fields play no
         * part.
         */
        fun Calendar.isBetweenDates(startDate: Calendar, endDate: Calendar): Boolean {
            return this.timeInMillis in startDate.timeInMillis..endDate.timeInMillis
        }

        /**
         * Makes a new calendar at the same instant in the default zone and locale. Other settings
         * of the source, such as its zone, are not carried over.
         */
        fun Calendar.copy(): Calendar {
            val cal = Calendar.getInstance(Locale.getDefault())
            cal.timeInMillis = this.timeInMillis
            return cal
        }

        /**
         * Compares DAY_OF_YEAR only: it returns 1 when this calendar's day is earlier, -1 when
         * later and 0 when equal. The year is ignored, so 31 December against 1 January of the
         * next year gives -1.
         */
        fun Calendar.compareDays(date: Calendar): Int {
            return if (this[Calendar.DAY_OF_YEAR] < date[Calendar.DAY_OF_YEAR]) 1
            else if (this[Calendar.DAY_OF_YEAR] > date[Calendar.DAY_OF_YEAR]) -1
            else 0
        }

        /**
         * Builds text for logging only; the value labelled year is the day of the year.
         */
        fun Calendar.getInformation(context: Context): String {
            return "Day of week: ${getDayNameFromKey(convertAndroidKeyToPointrKey(this[Calendar.DAY_OF_WEEK]), context)} - year: ${this[Calendar.DAY_OF_YEAR]} - hour: ${this[Calendar.HOUR_OF_DAY]} - min: ${this[Calendar.MINUTE]}"
        }

        /**
         * The gap is absolute, so a time before comparedTime counts as soon too. It is truncated
         * to whole minutes, so 90 seconds counts as 1 minute.
         */
        fun Calendar.isSoon(comparedTime: Calendar): Boolean {

            Plog.v("This day: ${this[Calendar.DAY_OF_YEAR]} - h: ${this[Calendar.HOUR_OF_DAY]} - m: ${this[Calendar.MINUTE]}")
            Plog.v("Compared day: ${comparedTime[Calendar.DAY_OF_YEAR]} - h: ${comparedTime[Calendar.HOUR_OF_DAY]} - m: ${comparedTime[Calendar.MINUTE]}\")")
            val diffInMs: Long = Math.abs(this.timeInMillis - comparedTime.timeInMillis)
            return (diffInMs / (60 * 1000)) <= Poi.poiSoonThresholdInMinutes
        }

        /**
         * Reified T lets each element be checked at runtime. An empty list passes for any T, and a
         * list holding null passes only when T is nullable.
         */
        inline fun <reified T> Any.checkIsListOf(): List<T>? {
            return if (this is List<*> && this.all { it is T }) {
                @Suppress("UNCHECKED_CAST")
                this as List<T>
            } else {
                null
            }
        }

        /**
         * True only when the visible part on screen has the full height and width of the view, so
         * a partly clipped view gives false.
         */
        fun isViewVisibleOnScreen(view: View): Boolean {
            val rect = Rect()
            return view.getGlobalVisibleRect(rect) && view.height == rect.height() && view.width == rect.width()
        }

        /**
         * Gone views never contain the point. The point is truncated to whole pixels and tested
         * against the view's visible rectangle in global coordinates.
         */
        fun viewContainsPoint(point: PointF, view: View?): Boolean {
            if (view == null || view.visibility == View.GONE)
                return false

            val rect = Rect()
            view.getGlobalVisibleRect(rect)
            return rect.contains(point.x.toInt(), point.y.toInt())
        }

        /**
         * Uses the system display density, not a per-context one: 16 dp at density 2.625 gives 42
         * px.
         */
        fun dpToPx(dp: Int) = (dp * Resources.getSystem().displayMetrics.density).roundToInt()

        fun getTimeFormatter(context: Context): DateFormat = android.text.format.DateFormat.getTimeFormat(context)

        /**
         * Shows the schedule's hours and minutes on today's date with no time-zone shift, unlike
         * the slot calculations above.
         */
        fun getStringFromTimeSchedule(poiScheduleTime: PTRPoiScheduleTime, context: Context): String {

            val cal = Calendar.getInstance(Locale.getDefault())
            cal.setSameHourAndMins(poiScheduleTime.hours, poiScheduleTime.minutes)

            return cal.getTimeStringAccordingToLocale(context)
        }

        /**
         * Slides toward the start edge while fading, over 250 ms with a decelerating curve.
         */
        fun getFragmentExitTransition(): TransitionSet {
            val slide = Slide().apply {
                slideEdge = Gravity.START
            }
            return TransitionSet().addTransition(slide)
                .addTransition(Fade())
                .setDuration(
                    250L
                ).setInterpolator(DecelerateInterpolator(2F))
        }

        /**
         * AnimationSet(true) makes the children share the set's interpolator. The set fades in
         * while sliding in from one parent width to the right, starts after delay milliseconds and
         * lasts 400 ms.
         */
        fun getEntryAnimation(delay: Int): AnimationSet {
            val animationSet = AnimationSet(true)
            val translateAnim: Animation = getRightToLeftAnimation(Animation.RELATIVE_TO_PARENT)
            val fadeAnim: Animation = AlphaAnimation(0F, 1F)
            animationSet.addAnimation(fadeAnim)
            animationSet.addAnimation(translateAnim)
            animationSet.startOffset = delay.toLong()
            animationSet.duration = 400L
            animationSet.interpolator = DecelerateInterpolator(2.5F)
            return animationSet
        }

        /**
         * Moves from X = 1 of relativeTo, which is one full width of the view or parent, to 0,
         * with no vertical movement.
         */
        fun getRightToLeftAnimation(relativeTo: Int): Animation {
            return TranslateAnimation(
                relativeTo,
                1f,
                relativeTo,
                0F,
                relativeTo,
                0F,
                relativeTo,
                0F
            )
        }

        /**
         * context is used only below API 23, where the two-argument form is needed.
         */
        fun TextView.setStyle(context: Context,@StyleRes resId: Int){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setTextAppearance(resId)
            } else {
                @Suppress("DEPRECATION")
                setTextAppearance(context, resId)
            }
        }

        @JvmName("fromHtmlInto")
        fun fromHtml(textView: TextView, htmlText: String) = textView.fromHtml(htmlText)

        fun TextView.fromHtml (htmlText: String) {
            text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(htmlText)
            }
        }
    }

    /**
     * Empty, open listener so subclasses override only the callbacks they need.
     */
    open class AnimListener : Animation.AnimationListener {

        override fun onAnimationStart(animation: Animation?) {

        }

        override fun onAnimationEnd(animation: Animation?) {

        }

        override fun onAnimationRepeat(animation: Animation?) {

        }
    }

    /**
     * Pairs a count with its unit so convertSecondsToDurationString can write each part.
     */
    data class NamedTimeUnit(val numberOfUnits: Long, val unitType: Companion.UnitType) {
        /**
         * Each unit uses its own string resource with numberOfUnits as the format argument, so 3
         * with DAY gives the n_day text for 3.
         */
        fun convertToString(context: Context): String {
            return when(unitType)
            {
                UnitType.YEAR -> context.getString(R.string.n_year, numberOfUnits)
                UnitType.MONTH -> context.getString(R.string.n_month, numberOfUnits)
                UnitType.WEEK -> context.getString(R.string.n_week, numberOfUnits)
                UnitType.DAY -> context.getString(R.string.n_day, numberOfUnits)
                UnitType.HOUR -> context.getString(R.string.n_hour, numberOfUnits)
                UnitType.MINUTE -> context.getString(R.string.n_min, numberOfUnits)
                UnitType.SECOND -> context.getString(R.string.n_sec, numberOfUnits)
            }
        }

        /**
         * Used to leave zero units out of the duration text.
         */
        fun isNotZero(): Boolean {
            return numberOfUnits > 0
        }

        companion object {
            /**
             * Splits seconds into years of 365 days, months of 30 days, weeks, days, hours,
             * minutes and seconds, largest first, each taken from the remainder of the one before.
             * 3000000 s gives 1 month, 0 weeks, 4 days, 17 hours and 20 minutes. The result is the
             * non-zero parts joined by commas, or only the month when returnOnlyTopMostUnit is
             * set.
             */
            fun convertSecondsToDurationString(durationInSeconds: Long, returnOnlyTopMostUnit: Boolean, context: Context): String {
                // Under 60 seconds, including zero or negative input, a fixed less-than-one-minute
                // text is returned.
                if (durationInSeconds < 60)
                    return context.getString(R.string.less_than_1_min)

                val longDurationInMs = durationInSeconds * 1000
                // msInOneSecond is typed Long, so every unit constant derived from it is Long too.
                val msInOneSecond : Long = 1000
                val msInOneMinute = 60 * msInOneSecond
                val msInOneHour = 60 * msInOneMinute
                val msInOneDay = 24 * msInOneHour
                val msInOneWeek = 7 * msInOneDay
                val msInOneMonth = 30 * msInOneDay
                val msInOneYear = 365 * msInOneDay

                var longDuration = longDurationInMs

                val years = longDuration / msInOneYear
                longDuration %= msInOneYear

                val months = longDuration / msInOneMonth
                longDuration %= msInOneMonth

                val weeks = longDuration / msInOneWeek
                longDuration %= msInOneWeek

                val days = longDuration / msInOneDay
                longDuration %= msInOneDay

                val hours = longDuration / msInOneHour
                longDuration %= msInOneHour

                val minutes = longDuration / msInOneMinute
                longDuration %= msInOneMinute

                val seconds = longDuration / msInOneSecond

                val namedTimeUnits = listOf(
                    NamedTimeUnit(years, UnitType.YEAR),
                    NamedTimeUnit(months, UnitType.MONTH),
                    NamedTimeUnit(weeks, UnitType.WEEK),
                    NamedTimeUnit(days, UnitType.DAY),
                    NamedTimeUnit(hours, UnitType.HOUR),
                    NamedTimeUnit(minutes, UnitType.MINUTE),
                    NamedTimeUnit(seconds, UnitType.SECOND)
                )

                var result = ""
                var topMost: NamedTimeUnit? = null

                namedTimeUnits.forEach {
                    if (it.isNotZero()) {
                        if (topMost == null)
                            topMost = it

                        result =
                            if (result.isEmpty())
                                it.convertToString(context)
                            else
                                result + ", " + it.convertToString(context)
                    }
                }

                // Because the input is at least 60 seconds, at least one unit is non-zero, so
                // topMost is set by this point.
                if (returnOnlyTopMostUnit) {
                    topMost?.let {
                        return it.convertToString(context)
                    }
                }

                return result
            }

            /**
             * Declared from largest to smallest, the same order in which the units are listed
             * above.
             */
            enum class UnitType {
                YEAR,
                MONTH,
                WEEK,
                DAY,
                HOUR,
                MINUTE,
                SECOND
            }
        }

    }
}
