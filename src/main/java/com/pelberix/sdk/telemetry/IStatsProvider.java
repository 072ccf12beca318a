package com.pelberix.sdk.telemetry;

import java.util.Map;

/**
 * Defines a class that provides stats for other code.
 */
public interface IStatsProvider {
    /**
     * Exposed "metrics" of the service.
     */
    Map<String, Object> data();

    /**
     * Whether this object was detached from the component.
     */
    boolean isDetached();

    /**
     * Unique instance id.
     */
    String id();

    /**
     * Descriptive name shown on the backend.
     */
    String name();

    /**
     * Interrupts the connection between the data provider and the associated component.
     */
    void detach();

    /**
     * Discards this provider.
     */
    void discard();
}
