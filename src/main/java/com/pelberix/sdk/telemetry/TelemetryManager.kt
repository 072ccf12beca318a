/*
 * Sends one-off telemetry messages. sendMessage launches a coroutine that builds the body from the
 * message, the config identity and the optional client info, posts it through the telemetry API,
 * and reports success to the callback. Client info may be set from other threads, so it is read
 * under the instance lock. After cleanup cancels the scope, sends that are launched do not run.
 */
package com.pelberix.sdk.telemetry

import com.pelberix.sdk.api.ITelemetryApi
import com.pelberix.sdk.model.TelemetryInfo
import com.pelberix.sdk.model.TelemetryInputModel
import com.pelberix.sdk.utils.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TelemetryManager(
    val config: TelemetryConfig,
    private val telemetryApi: ITelemetryApi,
    context: CoroutineContext = Dispatchers.IO
) {

    companion object {
        const val TAG = "Telemetry"
    }

    /**
     * Optional; while it is null, the app entry is left out of the message data.
     */
    private var clientInfo: ClientInfo? = null
    private val coroutineScope: CoroutineScope
    private val handler: CoroutineExceptionHandler

    init {
        this.coroutineScope = CoroutineScope(context + Job())
        this.handler = CoroutineExceptionHandler { _, e ->
            Logger.e(TAG, "Caught exception: $e")
        }
    }

    /**
     * While sessionId is empty, sendMessage returns at once and never calls its callback.
     */
    private val isEnabled : Boolean
        get() {
            return this.config.sessionId.isNotEmpty()
        }

    private fun makeBodyData(message: MessageBase) : TelemetryInputModel {
        // The data is copied so that adding the app entry does not modify the message's own data;
        // an existing app key is overwritten.
        val messageData = message.data.toMutableMap()

        synchronized (this) {
            clientInfo?.let {
                messageData["app"] = mapOf(
                    "productId" to it.productId,
                    "distId" to it.distId
                )
            }
        }

        return TelemetryInputModel(
            System.currentTimeMillis(),
            TelemetryInfo(
                message.type,
                message.name,
                this.config.anonId,
                this.config.productId,
                this.config.version,
                this.config.variant,
                this.config.sessionId
            ),
            messageData
        )
    }

    fun cleanup() {
        this.coroutineScope.cancel()
    }

    /**
     * resultCb runs on the scope's dispatcher, not the caller's thread. It receives false both for
     * failed results and for thrown exceptions.
     */
    fun sendMessage(message : MessageBase, source: String, resultCb : (result: Boolean) -> Unit) {
        if (!this.isEnabled) {
            return
        }

        this.coroutineScope.launch(handler) {
            try {
                val body = makeBodyData(message)
                val result = telemetryApi.sendTelemetry(source, body)
                resultCb(result.isSuccess)
            } catch (ex: Exception) {
                Logger.d(TAG, "Failed to send telemetry message", ex)
                resultCb(false)
            }
        }
    }

    fun setClientInfo(value : ClientInfo) {
        synchronized (this) {
            clientInfo = value
        }
    }
}
