/*
 * A plain value holder for the device model, brand, device name and ABI string.
 */
package com.pelberix.sdk.system

internal data class DeviceInfo(
    val model: String,
    val brand: String,
    val device: String,
    val abis: String
)
