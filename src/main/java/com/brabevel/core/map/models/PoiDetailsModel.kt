package com.brabevel.core.map.models

import com.brabevel.core.poi.models.Poi

/** A POI to show in the details sheet or the carousel, with the distance to it. */
class PoiDetailsModel(val poi: Poi, val durationInMeters: Int, val isNavigable: Boolean)
