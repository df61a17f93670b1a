/*
 * Each state carries the integer value that is reported for it.
 */
package com.brabevel

/** The state of a quick-access (category) action, for analytics. */
enum class ActionStatus(val value: Int) {
    Expanded(0),
    Selected(1)
}
