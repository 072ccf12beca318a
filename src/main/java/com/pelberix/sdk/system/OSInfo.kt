/*
 * A plain value holder for the OS version string and SDK level.
 */
package com.pelberix.sdk.system

internal data class OSInfo(
    val version: String,
    val sdk: Int,
)
