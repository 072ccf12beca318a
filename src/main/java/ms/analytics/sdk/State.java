package ms.analytics.sdk;

import qd.a_2;
import qd.b_2;

/**
 * Lifecycle states of the client, from NotInitialized through Started and Stopped.
 */
public enum State {
    NotInitialized,
    Initializing,
    Initialized,
    Started,
    Stopped;

    private static final a_2 $ENTRIES = b_2.a(values());

    public static a_2<State> getEntries() {
        return $ENTRIES;
    }
}
