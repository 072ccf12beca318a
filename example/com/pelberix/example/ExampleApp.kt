/*
 * A short host app of the SDK, run under Robolectric, which plays Android, against the stand-in
 * backend of stubs/. AndroidStandIn does what Android itself would: it hands the service intents to
 * MassiveService and runs the main looper. Run it with the README's example command.
 */
package com.pelberix.example

import com.pelberix.sdk.AndroidStandIn
import com.pelberix.sdk.InitCallback
import com.pelberix.sdk.MassiveClient
import com.pelberix.sdk.MassiveClientListener
import com.pelberix.sdk.MassiveNotificationOptions
import com.pelberix.sdk.MassiveOptions
import com.pelberix.sdk.MassiveServiceType
import com.pelberix.sdk.api.TelemetryApi
import com.pelberix.stubs.StandInBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /**
     * platform delivers the service intents the client starts and stops, and runs the main looper.
     * Every wait below goes through platform.runUntil, because without it no intent, broadcast or
     * callback would be handled.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val platform = AndroidStandIn(app)

    @Test
    fun run() {
        // The second argument is the ping interval, in seconds, that the backend replies with.
        // TelemetryApiTest's 30 comes back as a 30_000 ms delay. Here 1 lets a second ping follow
        // the first about a second later, inside runUntil's default 10 s timeout.
        val backend = StandInBackend(0, 1)
        // TelemetryApi reads this property at each request, so it must be set before the first
        // init reaches the service.
        System.setProperty(TelemetryApi.API_URL_PROPERTY, backend.url)

        var instance: MassiveClient? = null
        // The client arrives through the callback, not as a return value, so the next line drives
        // the platform until it has been delivered.
        MassiveClient.getInstance(app) { instance = it }
        platform.runUntil { instance != null }
        val client = instance!!
        client.listener = MassiveClientListener { println("app: state $it") }

        // The three calls show three outcomes. A blank token is refused before any service start.
        // An unknown token fails with the backend's "HTTP 401: Unknown token". The third succeeds
        // and, since it asks for Foreground, posts the given notification.
        init(client, " ")
        init(client, "unknown-token")
        val notification = MassiveNotificationOptions("Example", "Sharing through the SDK", android.R.drawable.ic_popup_sync)
        init(client, "demo-token", MassiveOptions(MassiveServiceType.Foreground, notification))

        println("app: start() returned ${client.start()}")
        // Starting sends one ping right away; the second comes after the reply's 1-second
        // interval.
        platform.runUntil { backend.pings.size >= 2 }
        println("app: stop() returned ${client.stop()}")
        // Stopping sends one last ping, which makes the third.
        platform.runUntil { backend.pings.size >= 3 }
        client.dispose()
        println("app: dispose() returned")
        // After dispose the service is stopped and platform destroys it and clears service.
        // Waiting for that keeps backend.stop() from racing the service's teardown.
        platform.runUntil { platform.service == null }
        backend.stop()
    }

    private fun init(client: MassiveClient, token: String, options: MassiveOptions = MassiveOptions()) {
        var done = false
        client.initAsync(token, options, object : InitCallback {
            override fun onSuccess() {
                println("app: init succeeded")
                done = true
            }

            override fun onFailure(error: String) {
                println("app: init failed: $error")
                done = true
            }
        })
        platform.runUntil { done }
    }
}
