/*
 * Lifecycle states a client moves through, from NotInitialized to Stopped.
 */
package com.pelberix.sdk;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum State {
    NotInitialized,
    Initializing,
    Initialized,
    Started,
    Stopped;

    /**
     * Built once from values(), so getEntries returns the same list on every call.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<State> getEntries() {
        return $ENTRIES;
    }
}
