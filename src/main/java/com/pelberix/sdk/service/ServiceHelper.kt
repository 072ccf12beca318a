/*
 * Starts the SDK service and checks whether it is already running, with the isForeground flag
 * choosing a foreground or a plain start.
 */
package com.pelberix.sdk.service

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.pelberix.sdk.MassiveService
import com.pelberix.sdk.utils.Logger

internal class ServiceHelper(var isForeground: Boolean = false) {
    companion object {
        private const val TAG = "Service"

        /**
         * True if any running service reported by ActivityManager has MassiveService's class name.
         */
        fun isServiceRunning(context: Context) =
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningServices(Int.MAX_VALUE)
                .count { it.service.className == MassiveService::class.java.name } > 0
    }


    fun startService(context: Context, intent: Intent): Boolean =
        try {
            // A foreground start happens only on Android O and later; older releases use
            // startService even when isForeground is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isForeground)
                context.startForegroundService(intent)
            else
                context.startService(intent)
            true
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to start service", e)
            false
        }
}
