/*
 * Turns each PTRError into Android resource IDs for a title string, a message string and an image,
 * so the UI can build an error screen from the enum value alone. JvmName names the generated Java
 * class PTRErrorKt, so Java code calls these as static getters such as
 * PTRErrorKt.getTitleId(error).
 */
@file:JvmName("PTRErrorKt")

package com.brabevel.core.map.models

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.brabevel.core.R

/**
 * This when has no else branch, so it lists every constant, and a new PTRError will not compile
 * until it gets a title here. NoSite, NoBuilding, NoLevel, NoPoi, InvalidCoordinate and both
 * permission errors all share the generic title.
 */
val PTRError.titleId: Int
    @StringRes get() {
        return when (this) {
            PTRError.Generic -> R.string.ptr_error_title_generic
            PTRError.NoLocation -> R.string.ptr_error_title_no_location
            PTRError.NoPath -> R.string.ptr_error_title_no_path
            PTRError.NoLocationServices -> R.string.ptr_error_title_no_location_services
            PTRError.NoBluetooth -> R.string.ptr_error_title_no_bluetooth
            PTRError.NoLocationAuthorization -> R.string.ptr_error_title_no_location_authorization
            PTRError.LocationOffSite -> R.string.ptr_error_title_location_offsite
            PTRError.MapRetrievalError -> R.string.ptr_error_title_map_retrieval_error
            // InvalidUrl takes its title and message from the initialization_failed strings, not
            // from a ptr_error string.
            PTRError.InvalidUrl -> R.string.initialization_failed_title
            PTRError.NoSite -> R.string.ptr_error_title_generic
            PTRError.NoBuilding -> R.string.ptr_error_title_generic
            PTRError.NoLevel -> R.string.ptr_error_title_generic
            PTRError.NoPoi -> R.string.ptr_error_title_generic
            PTRError.InvalidCoordinate -> R.string.ptr_error_title_generic
            PTRError.MapLoadingGenericError -> R.string.ptr_error_title_map_loading_generic_error
            PTRError.NoLocationPermission -> R.string.ptr_error_title_generic
            PTRError.NoBluetoothPermission -> R.string.ptr_error_title_generic
        }
    }

/**
 * Like titleId, this has no else branch, so every constant needs an entry.
 */
val PTRError.messageId: Int
    @StringRes get() {
        return when (this) {
            PTRError.Generic -> R.string.ptr_error_message_generic
            PTRError.NoLocation -> R.string.ptr_error_message_no_location
            // NoPath is the only error here whose message comes from a navigation string.
            PTRError.NoPath -> R.string.navigation_failed_message
            PTRError.NoLocationServices -> R.string.ptr_error_message_no_location_services
            PTRError.NoBluetooth -> R.string.ptr_error_message_no_bluetooth
            PTRError.NoLocationAuthorization -> R.string.ptr_error_message_no_location_authorization
            PTRError.LocationOffSite -> R.string.ptr_error_message_location_offsite
            PTRError.MapRetrievalError -> R.string.ptr_error_message_map_retrieval_error
            PTRError.InvalidUrl -> R.string.initialization_failed_message
            PTRError.NoSite -> R.string.ptr_error_message_generic
            PTRError.NoBuilding -> R.string.ptr_error_message_generic
            PTRError.NoLevel -> R.string.ptr_error_message_generic
            PTRError.NoPoi -> R.string.ptr_error_message_generic
            PTRError.InvalidCoordinate -> R.string.ptr_error_message_generic
            PTRError.MapLoadingGenericError -> R.string.ptr_error_message_generic
            PTRError.NoLocationPermission -> R.string.ptr_error_message_generic
            PTRError.NoBluetoothPermission -> R.string.ptr_error_message_generic
        }
    }

/**
 * Unlike titleId and messageId, this has an else branch, so any constant not listed, including new
 * ones, gets error_generic without a compile error. Only four constants have their own image.
 */
val PTRError.imageId: Int
    @DrawableRes get() {
        return when (this) {
            PTRError.NoLocation -> R.drawable.ic_position_not_available
            PTRError.NoPath -> R.drawable.ic_no_path_image
            PTRError.NoLocationServices -> R.drawable.ic_location_permission
            PTRError.NoBluetooth -> R.drawable.ic_bluetooth_permission
            else -> R.drawable.error_generic
        }
    }
