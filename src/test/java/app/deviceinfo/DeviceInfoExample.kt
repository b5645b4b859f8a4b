/*
 * Runs the library once under Robolectric and prints what it reports. It first registers the test
 * app as installed with a version name, a version code and an install source, since the
 * application data is read from that package entry. It then builds one DeviceInfoProvider and
 * prints its application data, device constants and screen resolution, and finally reads the
 * advertising id on a worker thread.
 */
package app.deviceinfo

import android.content.pm.PackageInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.core.internal.modules.platform.repository.RepositoryDi
import kotlin.concurrent.thread

/** The library's example: `mvn -q test -Dtest=DeviceInfoExample` prints the four values. */
@RunWith(RobolectricTestRunner::class)
class DeviceInfoExample {
    @Test
    fun printDeviceInfo() {
        val context = RuntimeEnvironment.getApplication()
        // The host app's part: an installed app has a version, a version code and an installer.
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = context.packageName
            versionName = "1.2.3"
            // Long version code, read back as appBuild.
            longVersionCode = 123L
        })
        // Sets both installing and initiating package; the installer becomes appStoreName.
        packageManager.setInstallSourceInfo(context.packageName, "com.android.vending", "com.android.vending")

        // One provider serves all four reads, so each value comes from the same instance.
        val provider = DeviceInfoProvider(RepositoryDi(context))
        println(provider.applicationData.value)
        println(provider.deviceConstants.value)
        println(provider.deviceResolution.value)
        // The advertising id client must not be called on the main thread.
        thread { println(provider.advertisingIdResult.value) }.join()
    }
}
