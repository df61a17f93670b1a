package com.brabevel

/**
 * How GPS updates are asked for: [priority] on the core's scale, from 1 (the most accurate) to 7
 * (the least power), and the time between updates.
 */
data class GpsUpdateParams(val priority: Int, val intervalSeconds: Double)
