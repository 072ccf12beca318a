/*
 * A Parcelable wrapper that carries the foreground notification data for the service.
 */
package com.pelberix.sdk.service

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
internal data class ServiceOptions(
    val foregroundData: ForegroundServiceData
) : Parcelable
