package com.pelberix.sdk.telemetry;

import db.g_2;
import db.l_2;

import java.util.Map;

import pa.s_2;

import qa.j0_2;
import qa.k0_2;

/**
 * Custom action telemetry "Action" message.
 */
public final class ActionMessage extends MessageBase {
    /**
     * @param msg Action description
     * @param map Additional data
     */
    public ActionMessage(String msg, Map<String, ? extends Object> map) {
        // Entries of map are added after "msg", so a "msg" key in map replaces the description in
        // the result.
        super("Info", "Action", qa.k0_2.n(
                qa.j0_2.e(s_2.a("msg", msg)), map == null ? k0_2.h() : map));
        l_2.e(msg, "msg");
    }

    public ActionMessage(String msg, Map map, int mask, g_2 marker) {
        // Bit 2 of mask marks map as omitted; the map is then treated as null and becomes an empty
        // map.
        this(msg, (mask & 2) != 0 ? null : map);
    }
}
