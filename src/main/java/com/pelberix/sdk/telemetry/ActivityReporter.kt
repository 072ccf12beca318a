/*
 * Sends periodic activity pings. A timer fires a coroutine that builds an event from the stats
 * providers and the stopwatch total, sends it through the telemetry API, and reschedules with the
 * interval the server returns. A failed send yields 0, which puts schedule into doubling backoff.
 * Event building and rescheduling run under the instance lock, while the network call runs outside
 * it.
 */
package com.pelberix.sdk.telemetry

import com.pelberix.sdk.api.ITelemetryApi
import com.pelberix.sdk.model.TelemetryPingInfo
import com.pelberix.sdk.model.TelemetryPingInputModel
import com.pelberix.sdk.utils.ITimerScheduler
import com.pelberix.sdk.utils.Logger
import com.pelberix.sdk.utils.Stopwatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ActivityReporter(
    private val config : Config,
    private val api: ITelemetryApi,
    private val timerScheduler: ITimerScheduler,
    context: CoroutineContext = Dispatchers.IO
) {

    /**
     * Reconnect bounds are in milliseconds; backoff starts at the minimum and doubles up to the
     * maximum.
     */
    data class Config(
        val telemetry: TelemetryConfig,
        val clientInfo : ClientInfo,
        val minReconnectIntervalMs: Long,
        val maxReconnectIntervalMs: Long
    )

    companion object {
        const val TAG = "Ping"
    }

    /**
     * Uses its own Job so that stop can cancel pending ping coroutines.
     */
    private val coroutineScope = CoroutineScope(context + Job())
    private val handler: CoroutineExceptionHandler

    private var providers : Array<IStatsProvider>? = null
    private var interval: Long = 1
    /**
     * True after a failure, so the next failure doubles the delay instead of restarting at the
     * minimum.
     */
    private var isReconnecting = false
    private var stopwatch = Stopwatch(TimeUnit.SECONDS)

    init {
        handler = CoroutineExceptionHandler { _, e ->
            Logger.e(TAG, "Caught exception: ${e}")
        }
    }

    /**
     * Closes the running lap and restarts timing. Laps are cleared only after a successful ping,
     * so time from failed attempts stays in the sum.
     */
    private fun calculateActiveTime() : Long {
        this.stopwatch.lap()
        this.stopwatch.restart()
        return this.stopwatch.sumLaps()
    }

    internal fun makeEvent() : TelemetryPingInputModel {
        val stats = pullStats()
        val activeTime = calculateActiveTime()

        return TelemetryPingInputModel(
            System.currentTimeMillis(),
            TelemetryPingInfo(
                this.config.telemetry.anonId,
                this.config.telemetry.productId,
                this.config.telemetry.version,
                this.config.telemetry.variant,
                this.config.telemetry.sessionId
            ),
            (stats ?: emptyMap()) + mapOf(
                "totalTime" to activeTime,
                "app" to mapOf(
                    "productId" to this.config.clientInfo.productId,
                    "distId" to this.config.clientInfo.distId
                )
            )
        )
    }

    /**
     * A provider whose map is empty is skipped. An exception stops the loop but keeps the workers
     * already collected. Returns null instead of an empty workers list.
     */
    private fun pullStats() : Map<String, Any>? {
        val workers = mutableListOf<Any>()

        try {
            providers?.forEach {
                it.data().let { map ->
                    if (map.isNotEmpty()) {
                        workers.add(mapOf(
                            "id" to it.id(),
                            "name" to it.name(),
                            "data" to map
                        ))
                    }
                }
            }
        } catch(ex: Exception) {
            Logger.d(TAG, "Failed to pull activity stats: ${ex}")
        }

        return if (workers.isNotEmpty()) {
            mapOf("workers" to workers)
        } else {
            null
        }
    }

    /**
     * A positive ms is a server-given interval and ends backoff. For example, with min 1000 and
     * max 8000, consecutive failures give delays of 1000, 2000, 4000, 8000 and 8000.
     */
    internal fun schedule(ms: Long) {
        if (ms > 0) {
            this.isReconnecting = false
            this.interval = ms
            this.stopwatch.clearLaps()
        } else {
            // Failed ping: back off, doubling the delay up to the configured maximum
            this.interval = if (this.isReconnecting) {
                (this.interval * 2).coerceAtMost(this.config.maxReconnectIntervalMs)
            } else {
                this.isReconnecting = true
                this.config.minReconnectIntervalMs
            }
        }

        this.timerScheduler.schedule(this.interval, 0) {
            coroutineScope.launch(handler) {
                // The event is built under the lock, but the network call runs outside it, so
                // other callers are not blocked during a send.
                val body = synchronized(this@ActivityReporter) { makeEvent() }
                val sec = send(body)
                // isActive belongs to this coroutine, so a ping cancelled by stop's cancelChildren
                // does not schedule another.
                synchronized(this@ActivityReporter) { if (isActive) schedule(sec) }
            }
        }
    }

    /**
     * Returns the next delay in milliseconds, or 0 on any failure. A server interval of 0 or less
     * also takes the backoff branch in schedule.
     */
    internal fun send(body : TelemetryPingInputModel) : Long {
        return try {
            var nextPing: Long = 0

            val result = this.api.sendPing("sdk", config.telemetry.productId,
                this.config.clientInfo.distId, body)

            result.getOrNull()?.let { response ->
                Logger.d(TAG, "Activity ping sent")
                nextPing = response.interval

            } ?: run {
                Logger.d(TAG, "Failed to send activity ping ${result.exceptionOrNull()}")
                nextPing = 0
            }
            nextPing
        } catch (ex: Exception) {
            Logger.d(TAG, "Failed to submit activity ping", ex)
            0
        }.let {
            // The server interval is in seconds; for example, 60 becomes 60000.
            TimeUnit.SECONDS.toMillis(it)
        }
    }

    val isStarted: Boolean
        get() = synchronized (this) { timerScheduler.isScheduled() }

    fun setProviders(value : Array<IStatsProvider>) {
        synchronized (this) {
            providers = value
        }
    }

    /**
     * Does nothing while a timer is scheduled; otherwise resumes with the last interval.
     */
    fun start() {
        synchronized (this) {
            if (timerScheduler.isScheduled()) {
                return
            }
        }

        schedule(this.interval)
    }

    /**
     * Cancels the timer and in-flight pings and builds the final event inside the same lock. It
     * then sends that event asynchronously and resets the stopwatch.
     */
    fun stop() {
        var body = synchronized (this) {
            timerScheduler.cancel()
            coroutineScope.coroutineContext.cancelChildren()
            makeEvent()
        }
        coroutineScope.launch(handler) {
            send(body)
        }
        stopwatch.reset()
        stopwatch.clearLaps()
    }
}
