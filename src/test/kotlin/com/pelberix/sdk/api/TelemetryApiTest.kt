/*
 * Robolectric tests of TelemetryApi, TelemetryManager and ActivityReporter against a backend
 * reached over real HTTP. setUp starts a backend whose pings reply with a 30-second interval and
 * points the API property at it; tearDown clears both. The tests check the config parse and each
 * kind of failure, the app field and the silencing after cleanup, the ping delay and backoff
 * through a scheduler that only records, and a stop that lands while a ping is in flight.
 */
package com.pelberix.sdk.api

import com.pelberix.sdk.model.TelemetryPingData
import com.pelberix.sdk.model.TelemetryPingInputModel
import com.pelberix.sdk.telemetry.ActionMessage
import com.pelberix.sdk.telemetry.ActivityReporter
import com.pelberix.sdk.telemetry.ClientInfo
import com.pelberix.sdk.telemetry.TelemetryManager
import com.pelberix.sdk.telemetry.TelemetryManagerKt.makeTelemetryConfig
import com.pelberix.sdk.utils.ITimerScheduler
import com.pelberix.sdk.utils.RealTimerScheduler
import com.pelberix.stubs.StandInBackend
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelemetryApiTest {
    private lateinit var backend: StandInBackend
    private val api = TelemetryApi()

    @Before
    fun setUp() {
        backend = StandInBackend(0, 30)
        System.setProperty(TelemetryApi.API_URL_PROPERTY, backend.url)
    }

    @After
    fun tearDown() {
        backend.stop()
        System.clearProperty(TelemetryApi.API_URL_PROPERTY)
    }

    @Test
    fun configOfTokenAndFailures() {
        val config = api.fetchConfig("demo-token").getOrThrow()
        assertEquals("demo-product", config.productId)
        assertEquals("demo-dist", config.distId)
        assertEquals("demo-client", config.clientId)
        assertEquals(setOf("relay", "cache"), config.workersConfig!!.keys)
        assertEquals(true, config.featureFlags!!["detailedTelemetry"])

        // A non-2xx reply fails with the status followed by the backend's reason text.
        assertEquals("HTTP 401: Unknown token", api.fetchConfig("unknown-token").exceptionOrNull()!!.message)
        backend.stop()
        // With the backend gone the connection fails, and that still comes back as a failed
        // Result, not a thrown exception.
        assertTrue(api.fetchConfig("demo-token").isFailure)
        System.clearProperty(TelemetryApi.API_URL_PROPERTY)
        // With the property unset, the failure message names the property.
        assertTrue(api.fetchConfig("demo-token").exceptionOrNull()!!.message!!.contains(TelemetryApi.API_URL_PROPERTY))
    }

    @Test
    fun messageCarriesAppAndStopsAfterCleanup() {
        val results = LinkedBlockingQueue<Boolean>()
        val manager = TelemetryManager(makeTelemetryConfig("anon-1234"), api)
        manager.setClientInfo(ClientInfo("product", "dist"))

        // The map's own app entry is replaced by the manager's client info, and the callback
        // reports true.
        manager.sendMessage(ActionMessage("hello", mapOf("app" to "overwritten")), "sdk") { results.put(it) }
        assertEquals(true, results.poll(5, TimeUnit.SECONDS))
        val body = backend.telemetry.single()
        assertEquals("Action", (body["info"] as Map<*, *>)["name"])
        assertEquals(mapOf("productId" to "product", "distId" to "dist"), (body["data"] as Map<*, *>)["app"])

        // An empty sessionId stops the manager from sending.
        val disabled = TelemetryManager(makeTelemetryConfig("anon-1234").copy(sessionId = ""), api)
        disabled.sendMessage(ActionMessage("hello", null), "sdk") { results.put(it) }
        manager.cleanup()
        manager.sendMessage(ActionMessage("hello", null), "sdk") { results.put(it) }
        // Neither of the last two sends calls back within 300 ms, and only the first message
        // reached the backend.
        assertEquals(null, results.poll(300, TimeUnit.MILLISECONDS))
        assertEquals(1, backend.telemetry.size)
    }

    @Test
    fun pingIntervalAndBackoff() {
        val delays = mutableListOf<Long>()
        // Records each requested delay instead of running anything, so schedule's arithmetic can
        // be read directly.
        val scheduler = object : ITimerScheduler {
            override fun cancel() = Unit
            override fun isScheduled() = false
            override fun schedule(delayMs: Long, periodMs: Long, task: () -> Unit) {
                delays += delayMs
            }
        }
        val config = ActivityReporter.Config(makeTelemetryConfig("anon-1234"), ClientInfo("product", "dist"), 1_000, 5_000)
        val reporter = ActivityReporter(config, api, scheduler)

        // send returns the next delay in milliseconds: the reply's 30 seconds times 1000.
        assertEquals(30_000L, reporter.send(reporter.makeEvent()))
        val data = backend.pings.single()["data"] as Map<*, *>
        assertEquals(mapOf("productId" to "product", "distId" to "dist"), data["app"])
        assertTrue(data.containsKey("totalTime"))
        backend.stop()
        // A failed ping returns 0.
        assertEquals(0L, reporter.send(reporter.makeEvent()))

        // 0 stands for a failure. The delays double from 1_000 to 2_000 and 4_000, then 8_000 is
        // capped at 5_000. The 30_000 reply is used as is and resets the backoff, so the next
        // failure waits 1_000 again.
        listOf(0L, 0L, 0L, 0L, 30_000L, 0L).forEach { reporter.schedule(it) }
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 5_000L, 30_000L, 1_000L), delays)
    }

    @Test
    fun stopDuringPingEndsPinging() {
        val inFlight = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Delegates everything to api but holds every sendPing until release. That lets stop land
        // while the first ping is still waiting.
        val slow = object : ITelemetryApi by api {
            override fun sendPing(source: String, productId: String, distId: String, body: TelemetryPingInputModel): Result<TelemetryPingData> {
                inFlight.countDown()
                release.await()
                return api.sendPing(source, productId, distId, body)
            }
        }
        val config = ActivityReporter.Config(makeTelemetryConfig("anon-1234"), ClientInfo("product", "dist"), 1_000, 5_000)
        val reporter = ActivityReporter(config, slow, RealTimerScheduler())

        reporter.start()
        assertTrue(inFlight.await(5, TimeUnit.SECONDS))
        // stop comes while the start ping is blocked. After release, that ping and stop's final
        // ping both arrive, making two.
        reporter.stop()
        release.countDown()
        repeat(500) { if (backend.pings.size < 2) Thread.sleep(10) }
        assertEquals(2, backend.pings.size)
        Thread.sleep(200)
        // After the late reply to the first ping, the reporter stays stopped instead of scheduling
        // another ping.
        assertFalse(reporter.isStarted)
    }
}
