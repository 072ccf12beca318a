/*
 * Groups the OS and device info and flattens them into nested maps through toMap.
 */
package com.pelberix.sdk.system

internal data class SystemInfo(
    val os: OSInfo,
    val device: DeviceInfo
) {
    /**
     * The keys mirror the field names, and sdk stays an Int while the other values are strings.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "os" to mapOf(
            "version" to os.version,
            "sdk" to os.sdk,
        ),
        "device" to mapOf(
            "model" to device.model,
            "brand" to device.brand,
            "device" to device.device,
            "abis" to device.abis
        )
    )
}
