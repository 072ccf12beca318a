package com.pelberix.sdk.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
/**
 * - _productId_: product identifier of this descriptor.
 * - _distId_: distribution identifier of this descriptor.
 * - _workersConfig_: config of the workers as a map, read from the JSON field "workers".
 * - _featureFlags_: feature flags as a map.
 */
data class RemoteConfig(
    @Json(name = "description") val description: String?,
    @Json(name = "productId") val productId: String,
    @Json(name = "distId") val distId: String,
    @Json(name = "logoUrl") val logoUrl: String?,
    @Json(name = "clientId") val clientId: String?,
    @Json(name = "workers") val workersConfig: Map<String, Any>?,
    @Json(name = "featureFlags") val featureFlags: Map<String, Any>?
) {
    // Only productId, distId and, when both sides have one, workersConfig take part in equality
    override fun equals(other: Any?): Boolean {
        // Identity short-cut; any object that is not a RemoteConfig is never equal.
        if (this === other) return true
        if (other !is RemoteConfig) return false
        if (productId != other.productId) return false
        if (distId != other.distId) return false
        // When either side has no workersConfig, the maps are not checked; description, logoUrl,
        // clientId and featureFlags are never compared.
        return workersConfig == null || other.workersConfig == null || workersConfig == other.workersConfig
    }

    // The maps take no part in the hash
    override fun hashCode(): Int {
        // Starts from productId's hash; distId is folded in as 31 * result + its hash.
        var result = productId.hashCode()
        result = 31 * result + distId.hashCode()
        return result
    }
}
