/*
 * Forwards init success and failure to a wrapped callback. Any Exception it throws is caught and
 * logged through Logger at error level, so the caller's code path continues.
 */
package com.pelberix.sdk.utils;

import com.pelberix.sdk.InitCallback;

import kotlin.jvm.internal.Intrinsics;

public final class SafeCallbackWrapper implements InitCallback {
    private final InitCallback callback;
    public SafeCallbackWrapper(InitCallback callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        try {
            callback.onSuccess();
        } catch (Exception e) {
            // Errors that are not Exceptions are not caught here and still propagate.
            Logger.Companion.e("Init success handler failed: "+e);
        }
    }

    @Override
    public void onFailure(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        try {
            callback.onFailure(message);
        } catch (Exception e) {
            Logger.Companion.e("Init failure handler failed: "+e);
        }
    }
}
