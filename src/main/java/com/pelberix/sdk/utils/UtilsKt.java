/*
 * Reports whether the device has an active network, using NetworkCapabilities on API 23 and later
 * and the older NetworkInfo check below that. A missing ConnectivityManager counts as no network.
 */
package com.pelberix.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

public final class UtilsKt {
    public static final <T extends Enum<T>> T enumValueOfOrNull(String type) {
        if (type != null) {
            Intrinsics.reifiedOperationMarker(5, "T");
        }
        return null;
    }

    public static final boolean isNetworkAvailable(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Only the transport type is checked, so Wi-Fi, cellular or ethernet count as
            // available whether or not the system has confirmed internet access.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork == null) {
                    return false;
                }
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities == null) {
                    return false;
                }
                // Wi-Fi, cellular or ethernet
                return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            }
            // Below API 23 the result is NetworkInfo.isConnected on the active network, and false
            // when there is none.
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isConnected();
            }
        }
        return false;
    }
}
