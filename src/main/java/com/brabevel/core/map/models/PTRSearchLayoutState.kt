/*
 * These are reported through SearchEventsListener.onSearchStateChanged.
 */
package com.brabevel.core.map.models

/** The layouts of the search sheet: the bar alone, the results list, the categories grid, a category's carousel. */
enum class PTRSearchLayoutState {
    Base,
    Search,
    Categories,
    CategoryPois
}
