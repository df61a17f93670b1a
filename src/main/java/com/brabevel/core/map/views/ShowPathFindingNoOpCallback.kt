/*
 * Ignores its error argument; the shared instance fills non-null completion slots.
 */
package com.brabevel.core.map.views

internal class ShowPathFindingNoOpCallback : (String?) -> Unit {
    companion object {
        public val instance = ShowPathFindingNoOpCallback()
    }

    override fun invoke(error: String?) {}

}
