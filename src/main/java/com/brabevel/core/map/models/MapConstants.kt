/*
 * Defines the string names shared by the map code: short keys such as fid, sid and lvl, and
 * identifiers for sources and layers. They are compile-time constants on an internal class's
 * companion object, so they can only be used inside this module. Most source and layer identifiers
 * are built from PTR_SUFFIX through string templates.
 */
package com.brabevel.core.map.models

internal class MapConstants {
    companion object {
        const val featureIdKey = "fid"
        const val siteIdKey = "sid"
        const val levelKey = "lvl"
        const val buildingIdKey = "bid"
        const val featureEidKey = "eid"
        const val typeCodeKey = "typeCode"
        const val customLayerKey = "customLayerId"
        /**
         * Unlike its neighbours, this name has no Key suffix, and its value is the same text as
         * the name.
         */
        const val shouldAllowOverlap = "shouldAllowOverlap"
        const val circleRadiusKey = "circleRadiusKey"
        const val nameKey = "name"
        const val messageKey = "message"

        const val SYMBOL_ANNOTATIONS_PTR = "symbol_annotations_ptr"
        const val SYMBOL_TRANSITIONS_PTR = "symbol_transitions_ptr"
        const val SOURCE_ANNOTATIONS_PTR = "source_annotations_ptr"
        const val ANNOTATION_IMAGE_SUFFIX = "-image"
        /**
         * Appended to most source and layer identifiers below; the templates are joined when
         * compiling, so every derived value stays a const.
         */
        const val PTR_SUFFIX = "_ptr"
        const val SITE_OUTLINE = "site-outline"
        const val BUILDING_OUTLINE = "building-outline"
        /**
         * Expands to "fill_building-outline_ptr": "fill_", then BUILDING_OUTLINE, then PTR_SUFFIX.
         */
        const val LAYER_FILL_BUILDING_OUTLINE = "fill_$BUILDING_OUTLINE$PTR_SUFFIX"
        const val SOURCE_IDENTIFIER = "source$PTR_SUFFIX"
        const val LAYER_PATH_IDENTIFIER = "path_default$PTR_SUFFIX"
        const val SOURCE_PATH_IDENTIFIER = "source_path$PTR_SUFFIX"
        const val SOURCE_SELECTED_IDENTIFIER = "source_selected$PTR_SUFFIX"
        const val SOURCE_CUSTOM_FEATURES_IDENTIFIER = "source_custom_features$PTR_SUFFIX"
        const val SOURCE_CUSTOM_ANNOTATIONS_IDENTIFIER = "source_custom_annotations$PTR_SUFFIX"
        const val SOURCE_TRANSITIONS_IDENTIFIER = "source_transitions$PTR_SUFFIX"
        /**
         * These three identifiers take no PTR_SUFFIX, so they cannot be matched by testing for
         * that suffix.
         */
        const val MAPBOX_LAYER_BUILDINGS = "buildings"
        const val MAPBOX_LAYER_BUILDINGS_3D = "buildings-3D"
        const val MAPBOX_LAYER_META_BUILDINGS = "meta-buildings"
    }
}
