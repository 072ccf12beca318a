package com.pelberix.sdk;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Whether the service runs in the background or foreground.
 */
public enum MassiveServiceType {
    Background,
    Foreground;

    /**
     * Backs getEntries(), the Kotlin entries list, built once from values().
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<MassiveServiceType> getEntries() {
        return $ENTRIES;
    }
}
