package com.pelberix.sdk.telemetry;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

/**
 * Generic message wrapper.
 */
public class MessageBase {
    private final Map<String, Object> data;
    private final String name;
    private final String type;

    /**
     * @param type Message type, e.g.: "Info"
     * @param name Message name, e.g.: "SysInfo"
     * @param data Map
     */
    public MessageBase(String type, String name, Map<String, ? extends Object> data) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(data, "data");
        this.type = type;
        this.name = name;
        // The unchecked cast lets callers pass maps of any value subtype; the map is stored as
        // given, so changes made to it later still show through getData.
        this.data = (Map<String, Object>) data;
    }

    public final Map<String, Object> getData() {
        return this.data;
    }

    public final String getName() {
        return this.name;
    }

    public final String getType() {
        return this.type;
    }
}
