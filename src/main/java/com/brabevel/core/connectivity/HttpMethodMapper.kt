/*
 * Turns the numeric method code that the core hands over into the HTTP verb text that a request
 * needs.
 */
package com.brabevel.core.connectivity

/** The core's HTTP method codes: 0 GET, 1 POST, 2 PUT, 3 DELETE, 4 PATCH; others are GET. */
object HttpMethodMapper {
    fun map(method: Int): String = when (method) {
        1 -> "POST"
        2 -> "PUT"
        3 -> "DELETE"
        4 -> "PATCH"
        else -> "GET"
    }
}
