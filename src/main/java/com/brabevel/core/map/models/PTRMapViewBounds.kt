package com.brabevel.core.map.models

import com.mapbox.mapboxsdk.geometry.LatLngBounds

/** The part of the map that the map view shows. */
class PTRMapViewBounds(val latLngBounds: LatLngBounds)
