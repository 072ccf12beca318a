package com.pelberix.sdk

import android.app.Application
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * What Android does and Robolectric does not: hands each intent that the SDK starts or stops to
 * [MassiveService] through Robolectric's service controller, and runs the main looper so that
 * broadcasts and Dispatchers.Main deliver.
 */
class AndroidStandIn(private val app: Application) {
    var service: ServiceController<MassiveService>? = null
        private set
    /**
     * Each delivered start gets a new id, as it would on Android.
     */
    private var startId = 0

    /**
     * Delivers service intents and main-looper work until [done] holds.
     */
    fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            deliverServiceIntents()
            // Runs pending main-looper work, which includes delivering broadcasts.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // done is checked before the deadline, so a condition met late still returns;
            // otherwise this throws "Timed out".
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            // Gives the IO coroutines time to progress between rounds.
            Thread.sleep(10)
        }
    }

    private fun deliverServiceIntents() {
        val shadowApp = shadowOf(app)
        while (true) {
            val started = shadowApp.nextStartedService
            if (started != null) {
                // The service is created only on the first start; later starts reach the running
                // one, as on Android.
                val controller = service ?: Robolectric.buildService(MassiveService::class.java, started).create()
                service = controller
                controller.withIntent(started).startCommand(0, ++startId)
            } else if (shadowApp.nextStoppedService != null) {
                service?.destroy()
                service = null
            } else {
                return
            }
        }
    }
}
