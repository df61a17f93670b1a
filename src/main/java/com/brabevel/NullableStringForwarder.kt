/*
 * Forwards a nullable string result to an optional callback, if one is set.
 */
package com.brabevel

private class NullableStringForwarder(private val callback: ((String?) -> Unit)?) : (String?) -> Unit {
    override fun invoke(result: String?) {
        callback?.invoke(result)
    }
}
