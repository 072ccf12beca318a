/*
 * Settings store for booleans and strings, read and written by key name.
 */
package ms.analytics.sdk.system;

public interface IPreferences {
    boolean getBoolean(String key);

    String getString(String key);

    void putBoolean(String key, boolean value);

    void putString(String key, String value);
}
