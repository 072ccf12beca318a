package com.pelberix.sdk.system;

/**
 * Provides key-value storage for preferences.
 */
public interface IPreferences {
    /**
     * Retrieves a boolean.
     *
     * @param key Key
     * @return Value (false if not found)
     */
    boolean getBoolean(String key);

    /**
     * Retrieves a string.
     *
     * @param key Key
     * @return Value or null if not found
     */
    String getString(String key);

    /**
     * Saves a boolean.
     *
     * @param key   Key
     * @param value Value
     */
    void putBoolean(String key, boolean value);

    /**
     * Saves a string.
     *
     * @param key   Key
     * @param value Value
     */
    void putString(String key, String value);
}
