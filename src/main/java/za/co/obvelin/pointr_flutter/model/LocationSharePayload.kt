/*
 * Shared location point whose Gson JSON keys are fixed by annotation; the property buildingID
 * serialises as buildingId.
 */
package za.co.obvelin.pointr_flutter.model

import com.google.gson.annotations.SerializedName

data class LocationSharePayload(
    @SerializedName("lat")
    val lat: Double,
    @SerializedName("lon")
    val lon: Double,
    @SerializedName("levelIndex")
    val levelIndex: Int,
    @SerializedName("buildingId")
    val buildingID: Int
)
