/*
 * Moshi-serialisable record of type, name, anonId, productId, version, variant and sessionId, all
 * non-null strings.
 */
package com.pelberix.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TelemetryInfo(
    val type: String,
    val name: String,
    val anonId: String,
    val productId: String,
    val version: String,
    val variant: String,
    val sessionId: String
)
