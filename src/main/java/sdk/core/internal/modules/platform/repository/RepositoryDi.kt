/*
 * Builds the platform sources from one Context, and every dependency holder wraps that same
 * ContextSource. appDeps and deviceDeps make a new thin wrapper on each call, while the
 * advertising holder is created once, on first read. ContextSource answers the permission and
 * screen questions straight from the Context each time, so a permission granted later is seen by
 * the next call.
 */
package sdk.core.internal.modules.platform.repository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.util.Size
import android.view.WindowManager
import androidx.core.content.ContextCompat

/** The platform sources that DeviceInfoProvider reads, built from the app's Context. */
class RepositoryDi(context: Context) {
    private val source = ContextSource(context)

    fun appDeps() = AppDeps(source)

    fun deviceDeps() = DeviceDeps(source)

    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still build a single
     * AdvertisingDeps.
     */
    val advertisingDeps: Lazy<AdvertisingDeps> = lazy { AdvertisingDeps(source) }
}

class AppDeps(val packageSource: ContextSource)

class DeviceDeps(val deviceSource: ContextSource)

class AdvertisingDeps(val advertisingSource: ContextSource)

class ContextSource(val context: Context) {
    /**
     * True only when READ_PHONE_STATE is granted to this app right now.
     */
    fun hasPhoneState(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED

    // The display's full size in pixels, system bars included.
    fun screenSize(): Size {
        val point = Point()
        @Suppress("DEPRECATION")
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(point)
        return Size(point.x, point.y)
    }
}
