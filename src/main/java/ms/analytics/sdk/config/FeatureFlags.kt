/*
 * Holds one mutable flag, off by default, shared across threads.
 */
package ms.analytics.sdk.config

class FeatureFlags {

    /**
     * Volatile makes a write on one thread visible to readers on others.
     */
    @Volatile var detailedTelemetry: Boolean = false

}
