/*
 * Callable task that, when invoked, hands its fixed list of POIs to the fragment's filter callback
 * on the UI thread.
 */
package com.brabevel.core.map.views

import com.brabevel.core.poi.models.Poi

internal class FilterPoisTask(private val fragment: PTRMapFragment,
                              private val pois: List<Poi>): () -> Unit {

    override fun invoke() {

        runFilterOnUiThread()
    }

    private fun runFilterOnUiThread() {
        fragment.executor.runOnUiThread { fragment.poisFilterCallback?.onPoisFiltered(pois) }
    }
}
