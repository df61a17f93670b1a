package com.brabevel.core.geojson

import com.google.gson.Gson
import com.brabevel.createLocationOnLevel
import com.brabevel.core.geometry.GeoPoint
import com.brabevel.core.geometry.Geometry
import com.brabevel.core.management.models.Level
import com.brabevel.core.positioning.model.BoundingBox
import com.brabevel.core.positioning.model.Location
import com.brabevel.core.positioning.model.LocationAware
import com.brabevel.core.positioning.model.PositioningTypes
import com.brabevel.core.util.CppSharedPtr
import java.util.HashMap

/** A Feature is a basic element of the Geographic Information System.
 */
public open class Feature(cppSharedPtr: CppSharedPtr) : LocationAware(cppSharedPtr) {

    /** An external ID associated with this feature [String] */
    val eid by lazy { getEid0(cppSharedPtr) }

    /** A type code of this feature [FeatureTypeCode] */
    val typeCode by lazy { getTypeCode0(cppSharedPtr) }

    /** Geometry of this feature [Geometry] */
    val geometry: Geometry? by lazy { getGeometry0(cppSharedPtr) }

    // A bounding box for this features geometry
    val boundingBox: BoundingBox by lazy { getBoundingBox0(cppSharedPtr) }

    /** A map of feature attributes [Map][String, Object] */
    val attributes: Map<String, Any?> by lazy { getProperties0(cppSharedPtr) }

    /** A map of extra data associated with this feature [Map][String, Object] */
    val extraData: Map<String, Any?> by lazy { getExtraData0(cppSharedPtr) }

    /** @suppress */
    var id: String = getFid0(cppSharedPtr)
        /**
         * Read from native once at construction, unlike the lazy properties, and reassignable only
         * within this module.
         */
        internal set

    /**
     * The companion is set up with Feature, so the native library is loaded before createFeature0
     * or any instance call runs.
     */
    companion object {
        init {
            // Load the native library
            System.loadLibrary("multiplatform")
        }

        @JvmStatic
        external fun createFeature0(
            id: String,
            typeCode: String,
            geometryPtr: CppSharedPtr,
            locationPtr: CppSharedPtr,
            eid: String,
            attributes: Map<String, Any?>?
        ): CppSharedPtr
        @JvmStatic
        external fun createFeatureFromJson0(json: String): Feature
    }

    /** Create a new Feature instance from a JSON string
     * @param json A JSON string
     */
    constructor(json: String) : this(createFeatureFromJson0(json).cppSharedPtr)

    /** Create a new Feature instance
     * @param typeCode [FeatureTypeCode]
     * @param externalIdentifier An external Identifier [String]
     * @param geometry Geometry [Geometry]
     * @param location Location [Location]
     * @param attributes A map of feature attributes [Map][String, Object]
     */
    constructor(
        typeCode: String = "custom", externalIdentifier: String = "",
        geometry: Geometry,
        location: Location,
        attributes: Map<String, Any>? = null
    ) : this(
            createFeature0(
                java.util.UUID.randomUUID().toString(),
                typeCode,
                geometry.cppSharedPtr,
                location.cppSharedPtr,
                externalIdentifier,
                attributes
            )
    ) {
        // Empty on purpose.
    }

    /**
     * @suppress
     */
    override fun equals(other: Any?): Boolean {
        // Any non-Feature, including null, is never equal. Between two Features the native side
        // decides equality.
        if (other !is Feature)
            return false

        return isEqual0(cppSharedPtr, other.cppSharedPtr)
    }

    /** Returns an attribute
     * @param key The attribute key [String]
     * @return Attribute value
     */
    fun getAttribute(key: String) = getProperty0(cppSharedPtr, key)

    /**
     * Returns null when there is no geometry or it has no Mapbox form; otherwise returns that
     * Mapbox feature with identity and location properties added.
     */
    internal fun getMapboxFeature(layerIdentifier: String): com.mapbox.geojson.Feature? {
        geometry?.mapboxFeature?.apply {
            addStringProperty("fid", id)
            addStringProperty("eid", eid)
            addStringProperty("typeCode", typeCode)
            // A missing level, building or site is written as PositioningTypes.INVALID_INTEGER
            // instead of being left out.
            addNumberProperty("lvl", location.level?.index ?: PositioningTypes.INVALID_INTEGER)
            addNumberProperty("bid", location.level?.building?.internalIdentifier ?: PositioningTypes.INVALID_INTEGER)
            addNumberProperty("sid", location.level?.building?.site?.internalIdentifier ?: PositioningTypes.INVALID_INTEGER)
            addStringProperty("customLayerId", layerIdentifier)

            val gson = Gson()
            // Attributes are added after the fixed keys, so an attribute named "fid", "lvl" or
            // similar replaces the value set above.
            for ((key, value) in attributes) {
                // Only String, Long and Double become primitive properties; Int, Boolean,
                // collections and null go through Gson's toJsonTree.
                when (value) {
                    is String -> addStringProperty(key, value)
                    is Long -> addNumberProperty(key, value)
                    is Double -> addNumberProperty(key, value)
                    else -> addProperty(key, gson.toJsonTree(value))
                }
            }
            // apply is inline, so this returns from getMapboxFeature itself, not just the lambda.
            return this
        }
        // Reached only when geometry or its mapboxFeature is null.
        return null
    }

    /**
     * @suppress
     */
    override fun hashCode() = toString().hashCode()

    /**
     * Creates a native copy of this feature placed on the given [Level], keeping its geometry
     * or falling back to a point at its location
     */
    internal fun newFeaturePtrWithLevel(level: Level): CppSharedPtr {
        // This point also serves as the geometry when this feature has none. The copy keeps the
        // same id, eid and attributes.
        val point = GeoPoint(location.lat, location.lon)
        val locationPtr = Location.createLocationOnLevel(point, level)
        return createFeature0(
                id, typeCode,
                geometry?.cppSharedPtr ?: point.cppSharedPtr,
                locationPtr,
                eid,
            attributes
        )
    }

    /**
     * Returns the JSON string representation of this [Feature]
     * @return The JSON string
     */
    fun toJson() = toJson0(cppSharedPtr)

    /**
     * Returns a description of the [Feature]
     * @return A description of the [Feature]
     */
    override fun toString() = toString0(cppSharedPtr)

    external fun getEid0(thisPtr: CppSharedPtr): String
    external fun getTypeCode0(thisPtr: CppSharedPtr): String

    external fun getGeometry0(thisPtr: CppSharedPtr): Geometry

    external fun getBoundingBox0(thisPtr: CppSharedPtr): BoundingBox

    private external fun getFid0(thisPtr: CppSharedPtr): String
    private external fun getProperty0(cppSharedPtr: CppSharedPtr, key: String): Any?

    external fun getProperties0(cppSharedPtr: CppSharedPtr): HashMap<String, Any?>
    external fun getExtraData0(cppSharedPtr: CppSharedPtr): Map<String, Any?>

    private external fun isEqual0(aSharedPtr: CppSharedPtr, bSharedPtr: CppSharedPtr): Boolean
    private external fun toString0(cppSharedPtr: CppSharedPtr): String
    private external fun toJson0(cppSharedPtr: CppSharedPtr): String
}
