/*
 * Plain holders for opening hours and the open state. They do no time arithmetic themselves.
 */
package com.brabevel.core.map.models

/** A POI's opening hours: time slots per day, keyed 0 (Monday) to 6 (Sunday) in that order. */
class PTRPoiDaySchedule(val mapOfTimeSlots: Map<Int, List<PTRPoiTimeSlot>>)

class PTRPoiTimeSlot(val startTime: PTRPoiScheduleTime, val endTime: PTRPoiScheduleTime)

/** A time of day; offsetMinutes is the POI's UTC offset, or PositioningTypes.INVALID_INTEGER. */
class PTRPoiScheduleTime(val hours: Int, val minutes: Int, val offsetMinutes: Int)

enum class PTRPoiOpenState {
    open247,
    closesSoon,
    open,
    opensSoon,
    closed,
    unknown
}

/**
 * Pairs a state with its status text.
 */
class PTRPoiOpenInformation(val statusText: String, val state: PTRPoiOpenState)
