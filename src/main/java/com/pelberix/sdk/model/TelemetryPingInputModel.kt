/*
 * Mirrors TelemetryInputModel but with TelemetryPingInfo as info; the Long timestamp is written
 * under the JSON key "@timestamp".
 */
package com.pelberix.sdk.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TelemetryPingInputModel(
    @Json(name = "@timestamp") val timestamp: Long,
    val info: TelemetryPingInfo,
    val data: Map<String, Any>?
)
