/*
 * Models an advertising-id lookup's outcome as one success case or one of six failure objects, so
 * callers can branch with an exhaustive when.
 */
package com.devtodev.analytics.internal.platform

// The advertising id, or which failure kept it.
sealed class AdvertisingIdResult {
    /**
     * Even the success case may carry a null id.
     */
    data class AdvertisingId(val id: String?, val limitAdTracking: Boolean) : AdvertisingIdResult()
    data object GooglePlayServiceConnectionFailed : AdvertisingIdResult()
    data object CalledOnMainThread : AdvertisingIdResult()
    data object GooglePlayNotInstalled : AdvertisingIdResult()
    data object GooglePlayRecoverableError : AdvertisingIdResult()
    data object AdvertisingIdClientLibraryNotFound : AdvertisingIdResult()
    data object UnhandledException : AdvertisingIdResult()
}
