/*
 * Runs the SDK's work inside an Android service, driven by command intents and answering with
 * package-only broadcasts. INIT fetches the token's RemoteConfig on an IO coroutine. On success it
 * builds the TelemetryManager, sends the system info message, stores config and manager, then
 * broadcasts INIT_SUCCESS. START and STOP need that stored manager, so they only log and return
 * until INIT has succeeded. START builds an ActivityReporter with one worker per config entry.
 * STOP and onDestroy share stopReporting to end the pings and release the workers. state,
 * remoteConfig and telemetryManager are written on the IO thread and read on the main thread,
 * hence @Volatile.
 */
package com.pelberix.sdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.pelberix.sdk.api.TelemetryApi
import com.pelberix.sdk.model.RemoteConfig
import com.pelberix.sdk.service.ForegroundServiceData
import com.pelberix.sdk.service.ServiceOptions
import com.pelberix.sdk.system.AndroidPreferences
import com.pelberix.sdk.system.SystemInfoProvider
import com.pelberix.sdk.telemetry.ActionMessage
import com.pelberix.sdk.telemetry.ActivityReporter
import com.pelberix.sdk.telemetry.ClientInfo
import com.pelberix.sdk.telemetry.IStatsProvider
import com.pelberix.sdk.telemetry.SystemInfoMessage
import com.pelberix.sdk.telemetry.TelemetryManager
import com.pelberix.sdk.telemetry.TelemetryManagerKt
import com.pelberix.sdk.utils.Logger
import com.pelberix.sdk.utils.RealTimerScheduler
import com.pelberix.sdk.utils.UtilsKt
import com.pelberix.sdk.workers.StandInWorker
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The service that [MassiveClient] drives: it takes the client's commands (Intent extra COMMAND:
 * INIT, GET_STATE, START, STOP) and answers with the broadcasts of [Actions], sent to this app's
 * package only.
 *
 * Here the SDK's parts meet: identity and system info, telemetry messages and the activity ping,
 * sent to the backend through [TelemetryApi].
 */
class MassiveService : Service() {
    /**
     * Broadcasts that the client handles; each one's action is the constant's name.
     */
    enum class Actions {
        /**
         * INIT_SUCCESS and INIT_FAILED answer INIT. STATE_RESPONSE answers GET_STATE with the
         * CURRENT_STATE and FG_STATE extras. DESTROY goes out from onDestroy.
         */
        INIT_SUCCESS,
        INIT_FAILED,
        STATE_RESPONSE,
        DESTROY
    }

    companion object {
        private const val TAG = "Service"
        private const val SOURCE = "sdk"
        private const val CHANNEL_ID = "massive_service"
        /**
         * startForeground always uses this one id, so a later foreground init replaces the
         * notification rather than adding a second one.
         */
        private const val NOTIFICATION_ID = 1

        /**
         * Bounds of the activity ping's backoff after a failed ping
         */
        private const val MIN_RECONNECT_INTERVAL_MS = 5_000L
        /**
         * After each failed ping the delay doubles from the minimum and is capped at the maximum:
         * 5 s, 10 s, 20 s, 40 s, 80 s, 160 s, then 300 s for every further failure. A successful
         * ping uses the interval the backend replies with instead.
         */
        private const val MAX_RECONNECT_INTERVAL_MS = 300_000L
    }

    /**
     * One instance serves the config fetch, the TelemetryManager and the ActivityReporter.
     */
    private val api = TelemetryApi()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. onDestroy cancels the
     * scope, which abandons an init still in flight.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @Volatile
    private var state = State.NotInitialized
    /**
     * Set only by startForeground and never cleared, so FG_STATE stays true once the service has
     * gone foreground.
     */
    private var isForeground = false

    @Volatile
    private var remoteConfig: RemoteConfig? = null

    @Volatile
    private var telemetryManager: TelemetryManager? = null
    private var reporter: ActivityReporter? = null
    /**
     * Empty until START, so stopReporting before any START has nothing to detach.
     */
    private var workers: Array<IStatsProvider> = emptyArray()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing or unknown COMMAND falls through to the warning and changes
        // nothing.
        when (intent?.getStringExtra("COMMAND")) {
            "INIT" -> init(intent)
            "GET_STATE" -> broadcast(Actions.STATE_RESPONSE) {
                putExtra("CURRENT_STATE", state.name)
                putExtra("FG_STATE", isForeground)
            }
            "START" -> start()
            "STOP" -> stop()
            else -> Logger.w(TAG, "Unknown command")
        }
        // The system will not recreate this service after killing it; the client has to start it
        // again with a new INIT.
        return START_NOT_STICKY
    }

    /**
     * Goes foreground at once when the intent has options, then checks the token with the backend
     * off the main thread and answers INIT_SUCCESS or INIT_FAILED.
     */
    private fun init(intent: Intent) {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<ServiceOptions>("OPTIONS")?.let { startForeground(it.foregroundData) }
        // A missing TOKEN is sent as empty. Blank tokens are refused by the client before the
        // service is ever started, as MassiveClientTest checks.
        val token = intent.getStringExtra("TOKEN").orEmpty()

        scope.launch {
            // Checking the network first lets an offline device fail with "No network" without
            // trying a request.
            val result = if (UtilsKt.isNetworkAvailable(this@MassiveService)) {
                api.fetchConfig(token)
            } else {
                Result.failure(IOException("No network"))
            }
            // onConfig runs on this IO coroutine. The failure text reaching the client is
            // TelemetryApi's, such as "HTTP 401: Unknown token".
            result.onSuccess { onConfig(it) }.onFailure { e ->
                Logger.e(TAG, "Init failed: ${e.message}")
                broadcast(Actions.INIT_FAILED) { putExtra("ERROR_MESSAGE", e.message ?: "Init failed") }
            }
        }
    }

    private fun onConfig(config: RemoteConfig) {
        // The config's productId and distId become the app field of every telemetry message, as
        // the tests read back from the backend.
        val info = ClientInfo(config.productId, config.distId)
        val systemInfoProvider = SystemInfoProvider(this, AndroidPreferences(this))
        // anonId is kept in preferences, so the same device gives the same telemetry config across
        // service instances.
        val manager = TelemetryManager(TelemetryManagerKt.makeTelemetryConfig(systemInfoProvider.anonId), api)
        manager.setClientInfo(info)
        // The send is not awaited; INIT_SUCCESS may go out before the system info reaches the
        // backend. A null clientId is sent as empty.
        manager.sendMessage(SystemInfoMessage(config.clientId.orEmpty(), systemInfoProvider.systemInfo), SOURCE) {
            Logger.d(TAG, "System info sent: $it")
        }

        // The config and manager are stored before the state changes and before the broadcast. A
        // START arriving after INIT_SUCCESS therefore finds both.
        remoteConfig = config
        telemetryManager = manager
        state = State.Initialized
        broadcast(Actions.INIT_SUCCESS)
    }

    /**
     * Starts the activity ping with one worker per workers entry of the config.
     */
    private fun start() {
        // A START before a successful INIT sends no broadcast and leaves state unchanged.
        val manager = telemetryManager ?: return Logger.w(TAG, "START before INIT")
        val config = remoteConfig ?: return

        // Only the keys of workersConfig are used. With keys relay and cache there are two
        // workers, and both names appear in the first ping. A null map gives no workers.
        workers = config.workersConfig?.keys.orEmpty().map { StandInWorker(it) }.toTypedArray()
        reporter = ActivityReporter(
            ActivityReporter.Config(
                manager.config,
                ClientInfo(config.productId, config.distId),
                MIN_RECONNECT_INTERVAL_MS,
                MAX_RECONNECT_INTERVAL_MS
            ),
            api,
            RealTimerScheduler()
        ).apply {
            // Providers are set before start so that even the first ping carries the workers.
            setProviders(workers)
            start()
        }
        sendAction(manager, "START")
        state = State.Started
    }

    /**
     * Stops the activity ping, which sends the last ping, and the workers.
     */
    private fun stop() {
        val manager = telemetryManager ?: return Logger.w(TAG, "STOP before INIT")

        // The reporter is stopped first; a STOP after INIT but without START still sends the
        // action and sets Stopped.
        stopReporting()
        sendAction(manager, "STOP")
        state = State.Stopped
    }

    /**
     * Shared by stop and onDestroy. After one run the reporter is null and workers is empty, so a
     * second call does nothing.
     */
    private fun stopReporting() {
        reporter?.stop()
        reporter = null
        workers.forEach {
            it.detach()
            it.discard()
        }
        workers = emptyArray()
    }

    private fun sendAction(manager: TelemetryManager, command: String) {
        // With null data the action message holds only msg set to the command, as UtilsTest shows.
        manager.sendMessage(ActionMessage(command, null), SOURCE) {
            Logger.d(TAG, "Action $command sent: $it")
        }
    }

    override fun onDestroy() {
        // Reporting ends and the manager is cleaned up before the scope is cancelled. After
        // cleanup, further sendMessage calls are dropped. The DESTROY broadcast is what returns
        // the client to NotInitialized.
        stopReporting()
        telemetryManager?.cleanup()
        scope.cancel()
        broadcast(Actions.DESTROY)
        super.onDestroy()
    }

    private fun startForeground(data: ForegroundServiceData) {
        // From Android O a notification needs a channel. The channel is named after the
        // notification title and uses low importance.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, data.notificationTitle, NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setContentTitle(data.notificationTitle)
            .setContentText(data.notificationText)
            .setSmallIcon(data.iconDrawable)
            .setOngoing(true)
            .build()

        startForeground(NOTIFICATION_ID, notification)
        isForeground = true
    }

    private fun broadcast(action: Actions, extras: Intent.() -> Unit = {}) {
        // setPackage keeps the broadcast inside this app; the extras lambda runs on the new intent
        // before sending.
        sendBroadcast(Intent(action.name).setPackage(packageName).apply(extras))
    }
}
