/*
 * Holds the notification title, text and drawable id as a Parcelable value that can be written
 * into a Parcel.
 */
package com.pelberix.sdk.service

import android.os.Parcelable
import com.pelberix.sdk.MassiveNotificationOptions
import kotlinx.parcelize.Parcelize

@Parcelize
internal data class ForegroundServiceData(
    val notificationTitle: String,
    val notificationText: String,
    val iconDrawable: Int
) : Parcelable {
    /**
     * Copies the three notification fields from the options unchanged.
     */
    constructor(options: MassiveNotificationOptions) : this(
        options.notificationTitle,
        options.notificationText,
        options.iconDrawable
    )
}
