/*
 * A point of interest backed by a native object. Most attributes are read lazily through getter
 * objects given this instance and the native pointer, so each native lookup runs on first access
 * and its result is cached. The same pointer drives equality, hashing and string form, and
 * Parcelable support round-trips the POI through a native serialized string.
 */
package com.brabevel.core.poi.models

import android.os.Parcel
import android.os.Parcelable
import com.brabevel.core.map.models.PTRMapViewMarker
import com.brabevel.core.map.models.PTRPoiDaySchedule
import com.brabevel.core.map.models.PoiDetailButton
import com.brabevel.core.util.CppSharedPtr

class Poi internal constructor(cppSharedPtr: CppSharedPtr) : PTRMapViewMarker(cppSharedPtr), Parcelable {
    val name: String by lazy(PoiTitleGetter(this, cppSharedPtr))
    /**
     * Reading name here forces its lazy getter during construction, so the title is fetched from
     * native code as soon as a Poi is built; text starts equal to it but can be reassigned.
     */
    override var text: String = name
    val description: String by lazy(PoiDescriptionGetter(this, cppSharedPtr))
    val keywords: List<String> by lazy(PoiKeywordsGetter(this, cppSharedPtr))
    val searchType: String by lazy(PoiSearchTypeGetter(this, cppSharedPtr))
    val imageUrl: String by lazy(PoiImageUrlGetter(this, cppSharedPtr))
    val iconUrl: String by lazy(PoiIconUrlGetter(this, cppSharedPtr))
    val logo: String by lazy(PoiLogoUrlGetter(this, cppSharedPtr))
    val maxRating: Float? by lazy(PoiRatingMaxGetter(this, cppSharedPtr))
    val rating: Float? by lazy(PoiRatingGetter(this, cppSharedPtr))
    val numberOfRatings: Int? by lazy(PoiRatingCountGetter(this, cppSharedPtr))
    val priceSign: String by lazy(PoiPriceSignGetter(this, cppSharedPtr))
    val priceMax: Int? by lazy(PoiPriceMaxGetter(this, cppSharedPtr))
    val price: Int? by lazy(PoiPriceGetter(this, cppSharedPtr))
    val openHours: PTRPoiDaySchedule? by lazy(PoiOpenHoursGetter(this, cppSharedPtr))
    val imageUrls: List<String> by lazy(PoiImagesGetter(this, cppSharedPtr))
    // Poi attribute keys
    internal val logoUrlKey = "logoUrl"
    internal val tagsKey = "tags"
    // Poi tags
    val tags: List<String> by lazy(PoiTagsGetter(this, cppSharedPtr))
    val buttons: List<PoiDetailButton> by lazy(PoiButtonsGetter(this, cppSharedPtr))

    //region Parcelable

    constructor(parcel: Parcel) : this(deserialize(parcel.readString() ?: ""))

    private external fun serialize0(cppSharedPtr: CppSharedPtr): String

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the native serialized form is written, and the Parcel constructor reads it back.
        parcel.writeString(serialize0(cppSharedPtr))
    }

    override fun describeContents(): Int {
        return 0
    }
    //endregion Parcelable

    override fun equals(other: Any?): Boolean {
        // Any non-Poi, including null, is unequal; two Pois are compared by the native side
        // through their pointers.
        if (other !is Poi) return false
        return isEqual0(cppSharedPtr, other.cppSharedPtr)
    }

    override fun hashCode(): Int {
        // Hashes the native string form from toString, not the pointer itself.
        return toString().hashCode()
    }

    external fun getTitle0(cppPoi: CppSharedPtr): String
    external fun getDescription0(cppPoi: CppSharedPtr): String
    external fun getKeywords0(cppPoi: CppSharedPtr): List<String>
    external fun getSearchType0(cppPoi: CppSharedPtr): String
    external fun getImageUrl0(cppPoi: CppSharedPtr): String
    external fun getIconUrl0(cppPoi: CppSharedPtr): String
    external fun getLogoUrl0(cppPoi: CppSharedPtr): String
    external fun getRatingMax0(cppPoi: CppSharedPtr): Float
    external fun getRating0(cppPoi: CppSharedPtr): Float
    external fun getNumberOfRatings0(cppPoi: CppSharedPtr): Int
    external fun getPriceSign0(cppPoi: CppSharedPtr): String
    external fun getPriceMax0(cppPoi: CppSharedPtr): Int
    external fun getPrice0(cppPoi: CppSharedPtr): Int
    external fun getOpenHours0(cppPoi: CppSharedPtr): PTRPoiDaySchedule
    external fun getImages0(cppPoi: CppSharedPtr): List<String>
    external fun getTags0(cppPoi: CppSharedPtr): List<String>
    external fun getButtons0(cppPoi: CppSharedPtr): List<PoiDetailButton>
    private external fun toString0(cppPoi: CppSharedPtr): String

    override fun toString(): String {
        return toString0(cppSharedPtr)
    }

    companion object {
        const val poiSoonThresholdInMinutes = 30

        @JvmField
        val CREATOR: Parcelable.Creator<Poi> = PoiCreator()

        @JvmStatic
        external fun deserialize0(serialized: String): CppSharedPtr

        @JvmStatic
        external fun isPoi0(cppPtr: CppSharedPtr): Boolean

        @JvmStatic
        private external fun isEqual0(first: CppSharedPtr, second: CppSharedPtr): Boolean

        private fun deserialize(serialized: String): CppSharedPtr = deserialize0(serialized)

        init {
            // Runs when the class is initialized, binding the native methods before any instance
            // calls them.
            System.loadLibrary("multiplatform")
        }
    }
}
