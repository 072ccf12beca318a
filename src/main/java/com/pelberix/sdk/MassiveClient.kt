package com.pelberix.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.pelberix.sdk.service.ForegroundServiceData
import com.pelberix.sdk.service.ServiceHelper
import com.pelberix.sdk.service.ServiceOptions
import com.pelberix.sdk.utils.Logger
import com.pelberix.sdk.utils.SafeCallbackWrapper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

/**
 * Main SDK access point
 *
 * Make sure you have only one instance of this class in application context
 *
 * Always init client instance before use
 *
 * @property context Context of nullable in case client instance if not exists or disposed
 * @property serviceHelper Technical helper to interact with [MassiveService]
 * @property receiver Broadcast receiver to listen to [MassiveService] state and response changes
 * @property instance Static [MassiveClient] instance
 * @property token API token
 * @property state [MassiveClient] state
 * @property listener [MassiveClient] lifecycle event listener
 * @property pendingCallback Callback for init async completion
 *
 */
class MassiveClient private constructor() {
    private var context: WeakReference<Context?>? = null

    private val serviceHelper = ServiceHelper()

    private var token: String? = null

    var listener: MassiveClientListener? = null

    /**
     * Current client state
     */
    @Volatile
    private var _state: State = State.NotInitialized
    val state
        get() = _state

    private var isReceiverRegistered: Boolean = false
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val stringAction = intent.action

            if (stringAction == null) return
            // valueOf throws IllegalArgumentException for an action name outside
            // MassiveService.Actions; only the null action is filtered out beforehand.
            when (MassiveService.Actions.valueOf(stringAction)) {
                MassiveService.Actions.INIT_SUCCESS -> {
                    setState(State.Initialized)
                    pendingCallback?.onSuccess()
                    pendingCallback = null

                    Logger.d(TAG, "Client init success")
                }

                MassiveService.Actions.INIT_FAILED -> {
                    setState(State.NotInitialized)

                    pendingCallback?.onFailure(intent.getStringExtra("ERROR_MESSAGE") ?: "")
                    pendingCallback = null

                    Logger.d(TAG, "Client init failed")
                }

                MassiveService.Actions.STATE_RESPONSE -> {
                    val stateString = intent.getStringExtra("CURRENT_STATE") ?: ""

                    // An unknown or missing state string falls back to NotInitialized, so a bad
                    // reply can never leave the client stuck in Initializing.
                    val state = try {
                        State.valueOf(stateString)
                    } catch (e: Exception) {
                        Logger.e(TAG, "Received unknown state $stateString")

                        State.NotInitialized
                    }

                    setState(state)
                    serviceHelper.isForeground = intent.getBooleanExtra("FG_STATE", false)
                    // Completes the deferred handed out by recoverState; a second STATE_RESPONSE
                    // finds it already completed, and complete then returns false.
                    newInstanceDeferred?.complete(this@MassiveClient)
                }

                MassiveService.Actions.DESTROY -> {
                    setState(State.NotInitialized)
                }

                else -> {
                    /* do nothing */
                }
            }
        }
    }

    /**
     * Deferred for [MassiveClient] instance
     */
    private var newInstanceDeferred: CompletableDeferred<MassiveClient>? = null

    /**
     * Callback for init async result
     */
    private var pendingCallback: InitCallback? = null

    /**
     * Method to handle [MassiveClient] initialization
     *
     * @param token API token
     * @param pendingCallback Callback for init async result
     */
    private fun handleInit(token: String, options: MassiveOptions, pendingCallback: InitCallback) {
        Logger.d(TAG, "Handle client init")

        if (token.isBlank()) {
            pendingCallback.onFailure("Token should not be blank")

            return
        }
        // State moves to Initializing before the service starts, so a second initAsync in the
        // meantime is rejected with "Initializing".
        setState(State.Initializing)

        this.pendingCallback = pendingCallback
        this.token = token

        // If the weak context is already cleared, nothing is sent and the state stays Initializing
        // with the callback pending.
        context?.get()?.let { context ->
            val applicationContext = context.applicationContext
            // The receiver must be registered before the INIT intent goes out, or an INIT_SUCCESS
            // or INIT_FAILED broadcast could be missed.
            registerReceiversIfNeeded(applicationContext)

            serviceHelper.isForeground = options.serviceType == MassiveServiceType.Foreground

            val serviceIntent = Intent(applicationContext, MassiveService::class.java)
            serviceIntent.putExtra("COMMAND", "INIT")
            serviceIntent.putExtra("TOKEN", token)
            // Options are attached only for a foreground service with notification options;
            // otherwise the intent carries no OPTIONS extra.
            makeServiceOptions(options)?.let { serviceOptions ->
                serviceIntent.putExtra("OPTIONS", serviceOptions)
            }

            // On a failed start every field set above is rolled back, so a later initAsync is
            // accepted again from NotInitialized.
            if (!serviceHelper.startService(context, serviceIntent)) {
                setState(State.NotInitialized)
                this@MassiveClient.pendingCallback = null

                this@MassiveClient.token = null
                pendingCallback.onFailure("Failed to start service")
            }
        }
    }

    private fun makeServiceOptions(options: MassiveOptions): ServiceOptions? {
        return if (options.serviceType == MassiveServiceType.Foreground && options.notificationOptions != null) {
            ServiceOptions(
                ForegroundServiceData(
                    options.notificationOptions
                )
            )
        } else {
            null
        }
    }

    /**
     * Try to setup [MassiveClient] instance
     *
     * @return [Deferred] of [MassiveClient] current instance
     */
    @Suppress("DeferredResultUnused")
    internal fun recoverState(context: Context): Deferred<MassiveClient> {
        Logger.d(TAG, "Recover client state")

        val applicationContext = context.applicationContext
        registerReceiversIfNeeded(applicationContext)

        this@MassiveClient.context = WeakReference(applicationContext)
        // A deferred still waiting for a STATE_RESPONSE is shared with this call; otherwise a fresh
        // one replaces it.
        synchronized(this) { newInstanceDeferred = newInstanceDeferred?.takeIf { it.isActive } ?: CompletableDeferred<MassiveClient>() }

        // With no running service there is nothing to ask, so the deferred completes at once with
        // the current state kept.
        if (ServiceHelper.isServiceRunning(context)) {
            val stateIntent = Intent(applicationContext, MassiveService::class.java)
            stateIntent.putExtra("COMMAND", "GET_STATE")
            // A failed GET_STATE is logged, and the deferred completes with the current state kept.
            if (!serviceHelper.startService(context, stateIntent)) {
                Logger.w(TAG, "Failed to recover service state")
                newInstanceDeferred?.complete(this@MassiveClient)
            }
        } else {
            newInstanceDeferred?.complete(this@MassiveClient)
        }

        return newInstanceDeferred as Deferred<MassiveClient>
    }

    private fun registerReceiversIfNeeded(context: Context) {
        // The flag keeps repeated init and recovery calls from registering the same receiver
        // twice; dispose clears it.
        if (!isReceiverRegistered) {
            val intentFilter = IntentFilter()
            MassiveService.Actions.entries.forEach {
                intentFilter.addAction(it.name)
            }

            // From API 33 a receiver for non-system broadcasts needs an explicit export flag;
            // NOT_EXPORTED limits delivery to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, intentFilter)
            }

            isReceiverRegistered = true
        }
    }

    private fun setState(state: State) {
        // The field is written synchronously, while the listener is notified later on the main
        // dispatcher, so state can be read before the listener runs.
        this._state = state

        listener?.let { listener ->
            CoroutineScope(mainDispatcher).launch {
                listener.onStateChange(state)
            }
        }
    }


    /**
     * Dispose current [MassiveClient] instance
     *
     * After dispose you should init again through [getInstance] method
     */
    fun dispose() {
        Logger.d(TAG, "Dispose client")

        // Without a live context nothing happens: the service keeps running and the receiver stays
        // registered.
        context?.get()?.let { context ->
            setState(State.NotInitialized)

            context.stopService(Intent(context.applicationContext, MassiveService::class.java))

            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered.
            if (isReceiverRegistered) context.unregisterReceiver(receiver)
            isReceiverRegistered = false
        }
    }

    /**
     * Init [MassiveClient] instance with sending callback
     *
     * Use it if you don't want to use coroutines
     *
     * If it is already initialized, you will get error though the callback
     */
    fun initAsync(apiToken: String, callback: InitCallback) {
        initAsync(apiToken, MassiveOptions(), callback)
    }

    /**
     * Init [MassiveClient] instance with sending callback
     *
     * Use it if you don't want to use coroutines
     *
     * If it is already initialized, you will get error though the callback
     */
    fun initAsync(apiToken: String, options: MassiveOptions, callback: InitCallback) {
        Logger.d(TAG, "Init client async")

        // A context is set only by recoverState, so calling initAsync on a client not obtained
        // through getInstance fails here.
        if (context?.get() == null) {
            callback.onFailure("Unexpected error")
            return
        }

        // The caller's callback is wrapped before any path can invoke it.
        val wrapper = SafeCallbackWrapper(callback)
        when (_state) {
            State.NotInitialized -> {
                handleInit(apiToken, options, wrapper)
            }
            State.Initializing -> {
                wrapper.onFailure("Initializing")
            }
            State.Initialized,
            State.Started,
            State.Stopped -> {
                wrapper.onFailure("Already initialized")
            }
        }
    }

    /**
     * Start the service of an initialized or stopped client
     */
    fun start(): Boolean {
        Logger.d(TAG, "Start client")

        return when (_state) {
            State.NotInitialized,
            State.Initializing -> {
                false
            }
            State.Initialized,
            State.Stopped -> {
                // A cleared context returns false without changing state.
                val ctx = context?.get() ?: return false

                val startIntent = Intent(ctx.applicationContext, MassiveService::class.java)
                startIntent.putExtra("COMMAND", "START")
                val success = serviceHelper.startService(ctx, startIntent)

                if (success) {
                    setState(State.Started)
                } else {
                    Logger.w(TAG, "Failed to start service")
                }

                success
            }
            State.Started -> {
                true
            }
        }
    }

    /**
     * Stop the service of a started client
     */
    fun stop(): Boolean {
        Logger.d(TAG, "Stop client")

        return when (_state) {
            State.NotInitialized,
            State.Initializing -> {
                false
            }
            State.Initialized,
            State.Stopped -> {
                true
            }
            State.Started -> {
                val ctx = context?.get() ?: return false

                val stopIntent = Intent(ctx.applicationContext, MassiveService::class.java)
                stopIntent.putExtra("COMMAND", "STOP")
                // STOP is delivered as a command through startService, the same channel as START.
                val success = serviceHelper.startService(ctx, stopIntent)

                if (success) {
                    setState(State.Stopped)
                } else {
                    Logger.w(TAG, "Failed to start service")
                }

                success
            }
        }
    }

    companion object {
        @Volatile
        internal var INSTANCE: MassiveClient? = null
        private const val TAG = "Client"

        /**
         * Both dispatchers are internal vars so they can be replaced.
         */
        internal var mainDispatcher: CoroutineDispatcher = Dispatchers.Main
        internal var bgDispatcher: CoroutineDispatcher = Dispatchers.IO

        /**
         * Get [MassiveClient] singleton
         *
         * If it is the first client instance initialization. All next calls will return once created instance
         *
         * MassiveClient will be initialized in background thread and result will be obtained in main thread.
         *
         * @param context application context
         * @param result client instance callback
         */
        fun getInstance(context: Context, result: (MassiveClient) -> Unit) {
            CoroutineScope(bgDispatcher).launch {
                // An existing instance is reused and re-synced with the service; a new one is
                // stored in INSTANCE under a lock before its recovery, so concurrent calls share it.
                val client = INSTANCE?.recoverState(context)?.await() ?: run {
                    synchronized(this@Companion) { INSTANCE ?: MassiveClient().also { INSTANCE = it } }.recoverState(context).await()
                }

                withContext(mainDispatcher) {
                    result(client)
                }
            }
        }

        internal fun resetInstance() {
            INSTANCE = null
        }
    }
}
