package com.pelberix.sdk.telemetry;

import com.pelberix.sdk.system.SystemInfo;

import db.l_2;

import pa.m_2;

import qa.k0_2;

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
        super("Info", "SysInfo", qa.k0_2.o(info.toMap(), new m_2<>("clientId", clientId)));
        l_2.e(clientId, "clientId");
        l_2.e(info, "info");
    }
}
