package com.brabevel.core.map.viewmodels.search

/** A building filter chip; id is the building's internal identifier, null for "All". */
class BuildingFilterViewModel(
    val id: Int?,
    val name: String,
    val isShowAll: Boolean = false,
    var isSelected: Boolean = false
)
