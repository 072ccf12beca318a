package ms.analytics.sdk;

import qd.a_2;
import qd.b_2;

/**
 * Whether telemetry is collected in the background or foreground.
 */
public enum TelemetryType {
    Background,
    Foreground;

    private static final a_2 $ENTRIES = b_2.a(values());

    public static a_2<TelemetryType> getEntries() {
        return $ENTRIES;
    }
}
