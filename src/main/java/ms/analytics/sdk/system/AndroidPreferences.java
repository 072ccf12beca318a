/*
 * Stores boolean and string settings in a SharedPreferences file private to the app, reading with
 * false or null defaults and writing through apply().
 */
package ms.analytics.sdk.system;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * IPreferences over the private SharedPreferences file "MassivePrefs".
 */
public final class AndroidPreferences implements IPreferences {
    private static final String PREFS_NAME = "MassivePrefs";
    public static final Companion Companion = new Companion(null);
    private final SharedPreferences prefs;

    public AndroidPreferences(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean getBoolean(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Any read failure, such as a value of another type stored under this key, falls back to
        // false instead of throwing.
        try {
            return this.prefs.getBoolean(key, false);
        } catch (Exception unused) {
            return false;
        }
    }

    @Override
    public String getString(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // A missing key and a failed read both give null, so callers cannot tell them apart.
        try {
            return this.prefs.getString(key, null);
        } catch (Exception unused) {
            return null;
        }
    }

    @Override
    public void putBoolean(String key, boolean value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // apply() updates the in-memory copy at once and writes to disk in the background, so
        // later reads see the value before it is persisted.
        this.prefs.edit().putBoolean(key, value).apply();
    }

    @Override
    public void putString(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // A null value is rejected before any write, so this method cannot be used to clear a key.
        Intrinsics.checkNotNullParameter(value, "value");
        this.prefs.edit().putString(key, value).apply();
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
