/*
 * Wraps one error's text; toString returns it bare.
 */
package com.brabevel.core.management.models

/** An error that a content load reported. */
class ErrorMessage(val message: String) {
    override fun toString(): String = message
}
