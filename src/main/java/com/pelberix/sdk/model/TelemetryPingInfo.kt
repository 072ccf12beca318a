/*
 * Has the same fields as TelemetryInfo except type and name; TelemetryPingInputModel embeds it as
 * info.
 */
package com.pelberix.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TelemetryPingInfo(
    val anonId: String,
    val productId: String,
    val version: String,
    val variant: String,
    val sessionId: String
)
