/*
 * Plain JUnit tests, without Robolectric, of Stopwatch laps, RealTimerScheduler's one-shot,
 * replace and cancel behavior, the session id prefix, which keys win in message data and which
 * RemoteConfig fields count for equality.
 */
package com.pelberix.sdk.utils

import com.pelberix.sdk.model.RemoteConfig
import com.pelberix.sdk.system.DeviceInfo
import com.pelberix.sdk.system.OSInfo
import com.pelberix.sdk.system.SystemInfo
import com.pelberix.sdk.telemetry.ActionMessage
import com.pelberix.sdk.telemetry.SystemInfoMessage
import com.pelberix.sdk.telemetry.TelemetryManagerKt.generateSessionId
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilsTest {
    @Test
    fun stopwatchKeepsWholeLapsOnly() {
        val seconds = Stopwatch(TimeUnit.SECONDS)
        seconds.start()
        // Laps count whole units only: well under a second reads as 0 seconds.
        assertEquals(0L, seconds.lap())
        assertEquals(0L, seconds.sumLaps())

        val millis = Stopwatch(TimeUnit.MILLISECONDS)
        millis.start()
        Thread.sleep(20)
        val first = millis.lap()
        // restart starts a new lap but keeps the earlier laps, so sumLaps adds both.
        millis.restart()
        Thread.sleep(20)
        val second = millis.lap()
        assertTrue(first >= 20 && second >= 20)
        assertEquals(first + second, millis.sumLaps())

        // reset zeroes the running time but keeps the laps until clearLaps.
        millis.reset()
        assertEquals(0L, millis.elapsed())
        millis.clearLaps()
        assertEquals(0L, millis.sumLaps())
    }

    @Test
    fun timerRunsOnceReplacesAndCancels() {
        val scheduler = RealTimerScheduler()
        val once = AtomicInteger()
        // A period of 0 runs the task once.
        scheduler.schedule(10, 0) { once.incrementAndGet() }
        Thread.sleep(150)
        assertEquals(1, once.get())

        val replaced = AtomicInteger()
        val latest = AtomicInteger()
        scheduler.schedule(300, 0) { replaced.incrementAndGet() }
        // Scheduling again replaces the pending 300 ms task, so only the 10 ms one runs.
        scheduler.schedule(10, 0) { latest.incrementAndGet() }
        Thread.sleep(400)
        assertEquals(0, replaced.get())
        assertEquals(1, latest.get())

        val cancelled = AtomicInteger()
        scheduler.schedule(100, 10) { cancelled.incrementAndGet() }
        // Cancelling before the first run stops a repeating task entirely and leaves nothing
        // scheduled.
        scheduler.cancel()
        Thread.sleep(150)
        assertEquals(0, cancelled.get())
        assertFalse(scheduler.isScheduled)
    }

    @Test
    fun sessionIdPrefix() {
        // The id starts with the first four characters of the given id, then digits. For exactly
        // four characters, "abcd", the prefix is xxxx instead.
        assertTrue(generateSessionId("abcdef-1234").matches(Regex("abcd\\d+")))
        assertTrue(generateSessionId("abcd").matches(Regex("xxxx\\d+")))
    }

    @Test
    fun messageKeysThatWin() {
        // With null data the map holds only msg set to the command; a msg in the given map wins
        // over it.
        assertEquals(mapOf("msg" to "START"), ActionMessage("START", null).data)
        assertEquals("from map", ActionMessage("START", mapOf("msg" to "from map")).data["msg"])

        val info = SystemInfo(OSInfo("15", 35), DeviceInfo("model", "brand", "device", "arm64-v8a"))
        val data = SystemInfoMessage("client-1", info).data
        assertEquals("client-1", data["clientId"])
        // SystemInfoMessage puts the clientId and the OS version and SDK level into its data.
        assertEquals(mapOf("version" to "15", "sdk" to 35), data["os"])
    }

    @Test
    fun remoteConfigEquality() {
        val config = RemoteConfig("a", "product", "dist", "logo", "client", mapOf("relay" to 1), mapOf("flag" to true))

        // description, logoUrl, clientId and featureFlags play no part in equals or hashCode.
        val same = config.copy(description = "b", logoUrl = null, clientId = null, featureFlags = null)
        assertEquals(config, same)
        assertEquals(config.hashCode(), same.hashCode())
        // A null workers map still compares equal, but a different workers map or a different
        // distId does not.
        assertEquals(config.copy(workersConfig = null), config)
        assertNotEquals(config, config.copy(workersConfig = mapOf("cache" to 1)))
        assertNotEquals(config, config.copy(distId = "other"))
    }
}
