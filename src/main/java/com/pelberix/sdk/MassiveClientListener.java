/*
 * Listener given the new State whenever a client's state changes.
 */
package com.pelberix.sdk;

public interface MassiveClientListener {
    void onStateChange(State newState);
}
