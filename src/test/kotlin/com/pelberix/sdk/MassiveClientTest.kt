/*
 * Robolectric tests of MassiveClient end to end: client to service through AndroidStandIn, then
 * the service to the backend over HTTP. setUp starts a fresh backend, points TelemetryApi at it
 * and resets the client singleton so no test inherits another's client. tearDown restores
 * bgDispatcher and clears the property. Every wait goes through platform.runUntil, which delivers
 * service intents and idles the main looper. The tests cover init refusals and failures, a full
 * foreground lifecycle with its listener states, and getInstance taking over a running service,
 * sharing one client and surviving a refused startService.
 */
package com.pelberix.sdk

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.pelberix.sdk.api.TelemetryApi
import com.pelberix.stubs.StandInBackend
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MassiveClientTest {
    private lateinit var app: Application
    private lateinit var backend: StandInBackend
    private lateinit var platform: AndroidStandIn

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // With a 60-second reply interval only the start ping arrives during a test. The final
        // ping from stop then makes exactly two.
        backend = StandInBackend(0, 60)
        System.setProperty(TelemetryApi.API_URL_PROPERTY, backend.url)
        MassiveClient.resetInstance()
        platform = AndroidStandIn(app)
    }

    @After
    fun tearDown() {
        backend.stop()
        // Restored because getInstanceReadsStateOfRunningService switches it to
        // Dispatchers.Unconfined.
        MassiveClient.bgDispatcher = Dispatchers.IO
        System.clearProperty(TelemetryApi.API_URL_PROPERTY)
    }

    private fun client(): MassiveClient {
        var client: MassiveClient? = null
        MassiveClient.getInstance(app) { client = it }
        platform.runUntil { client != null }
        return client!!
    }

    /** The failure's message, or null on success */
    private fun init(client: MassiveClient, token: String, options: MassiveOptions = MassiveOptions()): String? {
        var done = false
        var failure: String? = null
        client.initAsync(token, options, object : InitCallback {
            override fun onSuccess() {
                done = true
            }

            override fun onFailure(error: String) {
                failure = error
                done = true
            }
        })
        platform.runUntil { done }
        return failure
    }

    @Test
    fun initRefusalsAndFailures() {
        val client = client()

        // The blank token is refused by the client itself: no service intent was ever started.
        assertEquals("Token should not be blank", init(client, " "))
        assertNull(shadowOf(app).peekNextStartedService())

        // The backend's status and reason pass through TelemetryApi and the service to onFailure
        // unchanged.
        assertEquals("HTTP 401: Unknown token", init(client, "unknown-token"))
        assertEquals(State.NotInitialized, client.state)

        // With the default network marked inactive, init fails with the service's "No network" and
        // the state stays NotInitialized.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(false)
        assertEquals("No network", init(client, "demo-token"))
        assertEquals(State.NotInitialized, client.state)
    }

    @Test
    fun lifecycleInForeground() {
        val client = client()
        val states = mutableListOf<State>()
        client.listener = MassiveClientListener {
            // The listener must only ever be called on the main thread.
            assertTrue(Looper.myLooper() == Looper.getMainLooper())
            states += it
        }
        val refusals = mutableListOf<String>()
        val refused = object : InitCallback {
            override fun onSuccess() = Unit
            override fun onFailure(error: String) {
                refusals += error
            }
        }

        val options = MassiveOptions(
            MassiveServiceType.Foreground,
            MassiveNotificationOptions("Sharing", "Running", android.R.drawable.ic_popup_sync)
        )
        client.initAsync("demo-token", options, refused)
        // The second call arrives while the first is still in flight and is refused with
        // "Initializing". The third comes after Initialized and is refused with "Already
        // initialized". Both refusals come only through onFailure.
        client.initAsync("demo-token", refused)
        platform.runUntil { client.state == State.Initialized }
        client.initAsync("demo-token", refused)
        assertEquals(listOf("Initializing", "Already initialized"), refusals)

        platform.runUntil { backend.telemetry.isNotEmpty() }
        // The system info message is the first telemetry sent after init, carrying the config's
        // clientId and app ids.
        val sysInfo = backend.telemetry[0]
        assertEquals("SysInfo", (sysInfo["info"] as Map<*, *>)["name"])
        val data = sysInfo["data"] as Map<*, *>
        assertEquals("demo-client", data["clientId"])
        assertEquals(mapOf("productId" to "demo-product", "distId" to "demo-dist"), data["app"])
        // The last foreground notification proves that the Foreground option made the service call
        // startForeground with the given title.
        val notification = shadowOf(platform.service!!.get()).lastForegroundNotification
        assertEquals("Sharing", notification.extras.getString("android.title"))

        assertTrue(client.start())
        platform.runUntil { backend.pings.isNotEmpty() }
        assertEquals(State.Started, client.state)
        val workers = (backend.pings[0]["data"] as Map<*, *>)["workers"] as List<*>
        assertEquals(setOf("relay", "cache"), workers.map { (it as Map<*, *>)["name"] }.toSet())

        assertTrue(client.stop())
        // The second ping is the final one that stop sends.
        platform.runUntil { backend.pings.size == 2 }
        assertEquals(State.Stopped, client.state)

        client.dispose()
        platform.runUntil { platform.service == null }
        assertEquals(State.NotInitialized, client.state)
        // Each transition reaches the listener once, in order, ending with NotInitialized after
        // DESTROY.
        assertEquals(
            listOf(State.Initializing, State.Initialized, State.Started, State.Stopped, State.NotInitialized),
            states
        )
        // A second dispose, after the service is gone, must not throw.
        client.dispose()
    }

    @Test
    fun getInstanceReadsStateOfRunningService() {
        val first = client()
        assertNull(init(first, "second-token"))
        first.start()
        platform.runUntil { backend.pings.isNotEmpty() }

        MassiveClient.resetInstance()
        val running = ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, MassiveService::class.java)
        }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(running))
        // The new client is built while ActivityManager lists the service as running. It takes
        // over the running service's Started state rather than starting fresh.
        val second = client()

        assertTrue(second !== first)
        assertEquals(State.Started, second.state)

        // Overlapping calls share one client, and each gets it
        MassiveClient.resetInstance()
        // Switched for this part only; tearDown puts Dispatchers.IO back.
        MassiveClient.bgDispatcher = Dispatchers.Unconfined
        val both = mutableListOf<MassiveClient>()
        repeat(2) { MassiveClient.getInstance(app) { both += it } }
        platform.runUntil { both.size == 2 }
        assertSame(both[0], both[1])

        // A context whose startService throws. getInstance must still deliver a client within 2 s
        // rather than leave the callback waiting.
        val refusing = object : ContextWrapper(app) {
            override fun startService(service: Intent?) = throw IllegalStateException("Not allowed to start service")
        }
        var recovered: MassiveClient? = null
        MassiveClient.getInstance(refusing) { recovered = it }
        platform.runUntil(2_000) { recovered != null }
        // Disposing stops the service, so nothing from this test runs on afterwards.
        second.dispose()
        platform.runUntil { platform.service == null }
    }
}
