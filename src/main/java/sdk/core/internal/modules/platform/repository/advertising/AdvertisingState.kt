/*
 * Mirrors AdvertisingIdResult case for case: one success holding a nullable id and flag, plus six
 * failure objects.
 */
package sdk.core.internal.modules.platform.repository.advertising

sealed class AdvertisingState {
    class Identified(val id: String?, val limitAdTracking: Boolean) : AdvertisingState()
    object ConnectionFailed : AdvertisingState()
    object MainThread : AdvertisingState()
    object NotInstalled : AdvertisingState()
    object RecoverableError : AdvertisingState()
    object LibraryNotFound : AdvertisingState()
    object Unhandled : AdvertisingState()
}
