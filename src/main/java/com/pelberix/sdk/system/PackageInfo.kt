/*
 * A plain value holder for a package name and its version string.
 */
package com.pelberix.sdk.system

internal data class PackageInfo(
    val name: String,
    val version: String
)
