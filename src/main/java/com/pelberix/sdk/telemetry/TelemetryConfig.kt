/*
 * Identity copied into each event header; TelemetryManager sends nothing while sessionId is empty.
 */
package com.pelberix.sdk.telemetry

data class TelemetryConfig(
    val anonId: String,
    val productId: String,
    val version: String,
    val sessionId: String,
    val variant: String
)
