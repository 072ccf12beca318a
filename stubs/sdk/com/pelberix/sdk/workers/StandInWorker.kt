/*
 * Stand-in for one of the SDK's workers, compiled into the SDK. The workers' engine (the traffic
 * that the network's servers drive) is not in this code and is not rebuilt: a stand-in only names
 * itself after its workers entry and reports what it measures of itself, the seconds since it
 * started.
 */
package com.pelberix.sdk.workers

import com.pelberix.sdk.telemetry.IStatsProvider
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * One worker of the RemoteConfig's workers entry [name], giving its stats to the activity ping.
 */
internal class StandInWorker(private val name: String) : IStatsProvider {
    private val id = UUID.randomUUID().toString()
    private val startedAt = System.nanoTime()

    @Volatile
    private var detached = false

    /**
     * Seconds since the worker started; nothing once detached.
     */
    override fun data(): Map<String, Any> =
        if (detached) emptyMap()
        else mapOf("uptimeSec" to TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startedAt))

    override fun isDetached(): Boolean = detached

    override fun id(): String = id

    override fun name(): String = name

    override fun detach() {
        detached = true
    }

    override fun discard() {
        detach()
    }
}
