/*
 * Sent by both reporters as the app map holding productId and distId.
 */
package com.pelberix.sdk.telemetry

data class ClientInfo (
    val productId : String,
    val distId: String
)
