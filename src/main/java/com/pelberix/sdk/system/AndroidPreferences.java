package com.pelberix.sdk.system;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Android implementation of IPreferences using SharedPreferences.
 */
public final class AndroidPreferences implements IPreferences {
    public static final Companion Companion = new Companion(null);
    private static final String PREFS_NAME = "MassivePrefs";
    private final SharedPreferences prefs;

    /**
     * @param context Host context
     */
    public AndroidPreferences(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // With MODE_PRIVATE the "MassivePrefs" file is readable only by this app.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Retrieves a boolean.
     *
     * @param key Key
     * @return Value (false if not found or unreadable)
     */
    @Override
    public boolean getBoolean(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Reading a key stored under another type throws ClassCastException; that case and any
        // other failure fall back to false.
        try {
            return prefs.getBoolean(key, false);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Retrieves a string.
     *
     * @param key Key
     * @return Value or null if not found
     */
    @Override
    public String getString(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        try {
            // A key stored with a non-string value throws here, which is reported as null just
            // like a missing key.
            return prefs.getString(key, null);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Saves a boolean.
     *
     * @param key   Key
     * @param value Value
     */
    @Override
    public void putBoolean(String key, boolean value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // apply() writes to disk asynchronously, so a crash right after this call can lose the
        // value; the in-memory copy updates at once.
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Saves a string.
     *
     * @param key   Key
     * @param value Value
     */
    @Override
    public void putString(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // A null value is rejected rather than stored, so getString returns null only for a
        // missing or unreadable key.
        Intrinsics.checkNotNullParameter(value, "value");
        prefs.edit().putString(key, value).apply();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
