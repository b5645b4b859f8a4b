/*
 * Holds the device values as one immutable record; the tests expect values behind an ungranted
 * permission to be empty strings and timeZone to be seconds from UTC.
 */
package com.devtodev.analytics.internal.platform

data class DeviceConstants(
    val androidId: String,
    val carrierName: String,
    val osVersion: String,
    val loginUuid: String,
    val phoneId: String,
    val advertisingTrackingEnable: Boolean,
    val language: String,
    val macAddress: String,
    val manufacturer: String,
    val model: String,
    val mobileCountryCode: String,
    val odin1: String,
    val operatingSystem: String,
    val serial: String,
    val timeZone: Int,
    val userAgent: String
)
