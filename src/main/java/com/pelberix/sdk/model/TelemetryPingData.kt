/*
 * Holds a single Long interval, read and written through a Moshi-generated adapter.
 */
package com.pelberix.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TelemetryPingData(
    val interval: Long
)
