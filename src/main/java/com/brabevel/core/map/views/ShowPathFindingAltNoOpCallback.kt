package com.brabevel.core.map.views

/**
 * A completion that ignores its result. Used when the caller gave no completion.
 */
internal class ShowPathFindingAltNoOpCallback : (String?) -> Unit {
    companion object {
        public val instance = ShowPathFindingAltNoOpCallback()
    }

    override fun invoke(error: String?) {
    }

}
