/*
 * Builds an Info/Action telemetry message whose data holds the action text under "msg", merged
 * with the optional extra map.
 */
package com.pelberix.sdk.telemetry;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

/**
 * Custom action telemetry "Action" message.
 */
public final class ActionMessage extends MessageBase {
    /**
     * @param msg Action description
     * @param map Additional data
     */
    public ActionMessage(String msg, Map<String, ? extends Object> map) {
        // Extras are added after "msg", so an extra keyed "msg" replaces the text; a null map
        // leaves only "msg".
        super("Info", "Action", MapsKt.plus(
                MapsKt.mapOf(TuplesKt.to("msg", msg)), map == null ? MapsKt.emptyMap() : map));
        Intrinsics.checkNotNullParameter(msg, "msg");
    }

    public ActionMessage(String msg, Map map, int mask, DefaultConstructorMarker marker) {
        this(msg, (mask & 2) != 0 ? null : map);
    }
}
