package com.pelberix.sdk.api

import com.pelberix.sdk.model.TelemetryInputModel
import com.pelberix.sdk.model.TelemetryPingData
import com.pelberix.sdk.model.TelemetryPingInputModel

/**
 * The backend's telemetry calls. Both block until the backend answers; a failure comes back as a
 * failed [Result] whose message says why, never as an exception.
 */
interface ITelemetryApi {
    /**
     * Sends one telemetry message on behalf of [source].
     */
    fun sendTelemetry(source: String, body: TelemetryInputModel): Result<Unit>

    /**
     * Sends one activity ping of [productId] and [distId]; the reply's interval is in seconds.
     */
    fun sendPing(
        source: String,
        productId: String,
        distId: String,
        body: TelemetryPingInputModel
    ): Result<TelemetryPingData>
}
