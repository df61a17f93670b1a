/*
 * Rebuilds Poi objects from a Parcel and allocates null-filled Poi arrays of the requested size.
 */
package com.brabevel.core.poi.models

import android.os.Parcel
import android.os.Parcelable

class PoiCreator : Parcelable.Creator<Poi> {
    override fun createFromParcel(parcel: Parcel): Poi {
        return Poi(parcel)
    }

    override fun newArray(size: Int): Array<Poi?> {
        return arrayOfNulls(size)
    }
}
