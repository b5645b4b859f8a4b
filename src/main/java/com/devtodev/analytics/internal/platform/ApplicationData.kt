/*
 * Holds the host app's version, build, store and library values as one record.
 */
package com.devtodev.analytics.internal.platform

data class ApplicationData(
    val appVersion: String,
    val appBundleVersion: String,
    val appBuild: Long,
    val appStoreName: String,
    val sdkVersion: String,
    val apiVersion: Long,
    val game: String
)
