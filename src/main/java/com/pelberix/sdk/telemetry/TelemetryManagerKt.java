package com.pelberix.sdk.telemetry;

import kotlin.jvm.internal.Intrinsics;

public final class TelemetryManagerKt {
    /**
     * Generates a session id by combining the id prefix with current timestamp.
     *
     * @param base Anonymous user id
     * @return Session id
     */
    public static final String generateSessionId(String base) {
        String substring;
        Intrinsics.checkNotNullParameter(base, "base");
        // Only ids longer than four characters are shortened; an id of exactly four characters or
        // fewer is replaced by "xxxx". Example: "ab12cd" at 1700000000000 ms gives
        // "ab121700000000000".
        if (base.length() > 4) {
            substring = base.substring(0, 4);
        } else {
            substring = "xxxx";
        }
        return substring + System.currentTimeMillis();
    }

    /**
     * Create TelemetryConfig.
     *
     * @param anonId Anonymous user id
     * @return Telemetry config
     */

    public static final TelemetryConfig makeTelemetryConfig(String anonId) {
        Intrinsics.checkNotNullParameter(anonId, "anonId");
        // The session id is built once per config, so each new config starts a new session.
        return new TelemetryConfig(anonId, "massivesdk", "0.6.0", generateSessionId(anonId), "android");
    }
}
