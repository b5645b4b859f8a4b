/*
 * Keeps one process-wide ad-tracking flag that every thread sees, since it is volatile.
 */
package sdk.core.internal.modules.platform.repository.tracking

// The ad-tracking setting that the library's caller sets; not limited until it is set.
object AdTrackingSettings {
    @Volatile
    var limited: Boolean = false

    fun isLimited(): Boolean = limited
}
