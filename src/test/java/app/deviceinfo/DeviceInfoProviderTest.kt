/*
 * Checks DeviceInfoProvider's four values on Robolectric's emulated device. Each test builds a
 * fresh provider from the shared application, and tests that change the ad-tracking flag, locale
 * or time zone rely on restoreDefaults to undo them, because all three are global to the process.
 * Installed-app data, permissions and telephony or wifi values are set through shadows before the
 * provider is read, and the permission test checks the same values before and after grants. The
 * advertising tests depend on which thread first reads the value.
 */
package app.deviceinfo

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import android.telephony.TelephonyManager
import com.devtodev.analytics.internal.platform.AdvertisingIdResult
import com.devtodev.analytics.internal.platform.ApplicationData
import com.devtodev.analytics.internal.platform.DeviceResolution
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sdk.core.internal.modules.info.version.SdkInfo
import sdk.core.internal.modules.platform.repository.RepositoryDi
import sdk.core.internal.modules.platform.repository.tracking.AdTrackingSettings
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DeviceInfoProviderTest {
    /**
     * Default locale and time zone are captured at construction, before any test changes them.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val locale = Locale.getDefault()
    private val timeZone = TimeZone.getDefault()

    private fun provider() = DeviceInfoProvider(RepositoryDi(app))

    /**
     * Without this reset a later test would see a limited flag, French language or a three-hour
     * offset.
     */
    @After
    fun restoreDefaults() {
        AdTrackingSettings.limited = false
        Locale.setDefault(locale)
        TimeZone.setDefault(timeZone)
    }

    private fun installApp(installer: String?) {
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = app.packageName
            versionName = "2.4.1"
            longVersionCode = 241L
        })
        // A null installer stands for an app with no recorded install source.
        packageManager.setInstallSourceInfo(app.packageName, installer, installer)
    }

    @Test
    fun applicationDataDescribesTheApp() {
        installApp("com.example.store")
        // Expects the package name as bundle version, 241 as build, and apiVersion 1.
        assertEquals(
            ApplicationData("2.4.1", app.packageName, 241L, "com.example.store", SdkInfo.version, 1L, "Unity"),
            provider().applicationData.value
        )
    }

    @Test
    fun applicationDataHasNoStoreWithoutAnInstaller() {
        installApp(null)
        // No installer gives an empty store name rather than null.
        assertEquals("", provider().applicationData.value.appStoreName)
    }

    @Test
    fun deviceConstantsDescribeTheDevice() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        AdTrackingSettings.limited = true
        Locale.setDefault(Locale.FRANCE)
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"))
        val constants = provider().deviceConstants.value
        assertEquals("abc", constants.androidId)
        // SHA-1 of "abc"
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", constants.odin1)
        assertFalse(constants.advertisingTrackingEnable)
        assertEquals("fr", constants.language)
        // GMT+03:00 is 3 × 3600 = 10800 seconds east of UTC.
        assertEquals(10800, constants.timeZone)
        assertEquals("Android", constants.operatingSystem)
        // Two providers give different loginUuid values, so each provider makes its own.
        assertNotEquals(constants.loginUuid, provider().deviceConstants.value.loginUuid)
    }

    @Test
    fun phoneAndWifiValuesNeedTheirPermissions() {
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        telephony.setNetworkOperatorName("Carrier")
        telephony.setNetworkOperator("25001")
        telephony.setImei("490154203237518")
        telephony.setMeid("A1000009296D2E")
        val wifiInfo = (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo
        shadowOf(wifiInfo).setMacAddress("02:11:22:33:44:55")

        // Without READ_PHONE_STATE and ACCESS_WIFI_STATE all four values come back empty.
        val denied = provider().deviceConstants.value
        assertEquals(
            listOf("", "", "", ""),
            listOf(denied.carrierName, denied.mobileCountryCode, denied.phoneId, denied.macAddress)
        )

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE)
        val granted = provider().deviceConstants.value
        assertEquals(
            listOf("Carrier", "25001", "490154203237518", "02:11:22:33:44:55"),
            listOf(granted.carrierName, granted.mobileCountryCode, granted.phoneId, granted.macAddress)
        )
        telephony.setImei(null)
        // With no IMEI the phone id falls back to the MEID.
        assertEquals("A1000009296D2E", provider().deviceConstants.value.phoneId)
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    fun deviceResolutionPutsTheLongerSideFirst() {
        // xhdpi is 320 dpi and scale 2, so 400×800 dp is 800×1600 px, whose diagonal √(800²+1600²)
        // ≈ 1788.85 px ÷ 320 ≈ 5.59 inches.
        assertEquals(DeviceResolution(320, 5.59, "1600x800"), provider().deviceResolution.value)
        RuntimeEnvironment.setQualifiers("+land")
        // In landscape the pixels are 1600×800, and the longer side still comes first.
        assertEquals("1600x800", provider().deviceResolution.value.resolution)
    }

    @Test
    fun advertisingIdOffTheMainThreadFindsNoPlayServices() {
        val provider = provider()
        // Reads once off the main thread; the later main-thread read must return that kept result,
        // not CalledOnMainThread.
        thread { provider.advertisingIdResult.value }.join()
        assertEquals(AdvertisingIdResult.GooglePlayNotInstalled, provider.advertisingIdResult.value)
    }

    @Test
    fun advertisingIdOnTheMainThreadIsRefused() {
        // A first read on the test's main thread is refused before any lookup.
        assertEquals(AdvertisingIdResult.CalledOnMainThread, provider().advertisingIdResult.value)
    }
}
