/*
 * Callable task that resumes the fragment's map events worker, if any.
 */
package com.brabevel.core.map.views

internal class ResumeMapEventsWorker(private val mapFragment: PTRMapFragment): () -> Unit {

    override operator fun invoke() {

        mapFragment.mapEventsWorker?.resume()
    }
}
