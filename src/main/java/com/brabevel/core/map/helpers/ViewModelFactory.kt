/*
 * Only SearchViewModel is known. Any class that SearchViewModel can be assigned to gets a new
 * instance, and every other class throws IllegalArgumentException.
 */
package com.brabevel.core.map.helpers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brabevel.core.map.viewmodels.search.SearchViewModel

/** Builds the map widget's view models. */
class ViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(SearchViewModel::class.java)) {
            return SearchViewModel() as T
        }
        throw IllegalArgumentException("Unknown view model ${modelClass.name}")
    }
}
