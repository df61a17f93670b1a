/*
 * Supplies a fresh copy of a group's POI list on each call.
 */
package com.brabevel.core.poi.models

internal class PoiGroupPoisProvider(private val group: PoiGroup) : () -> List<Poi> {
    override fun invoke(): List<Poi> = group.poiList.toList()
}
