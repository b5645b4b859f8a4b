/*
 * Sends the library's warnings to Android's log, all under one fixed tag.
 */
package com.devtodev.analytics.internal.logger

import android.util.Log

object Logger {
    private const val TAG = "DeviceInfo"

    // Writes a warning to Android's log, with the throwable's stack trace where there is one.
    fun warning(message: String, throwable: Throwable?) {
        Log.w(TAG, message, throwable)
    }
}
