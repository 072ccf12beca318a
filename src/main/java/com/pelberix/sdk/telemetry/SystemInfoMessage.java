package com.pelberix.sdk.telemetry;

import com.pelberix.sdk.system.SystemInfo;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Pair;

import kotlin.collections.MapsKt;

/**
 * Client system info message.
 */
public final class SystemInfoMessage extends MessageBase {
    /**
     * @param clientId Client ID
     * @param info     System info
     */
    public SystemInfoMessage(String clientId, SystemInfo info) {
        // clientId is added after the system info entries, so it wins over any "clientId" key in
        // info.toMap().
        super("Info", "SysInfo", MapsKt.plus(info.toMap(), new Pair<>("clientId", clientId)));
        Intrinsics.checkNotNullParameter(clientId, "clientId");
        Intrinsics.checkNotNullParameter(info, "info");
    }
}
