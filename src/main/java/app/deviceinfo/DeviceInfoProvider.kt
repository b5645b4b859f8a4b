/*
 * Gathers app, device, screen and advertising-ID data for analytics into four lazily built values,
 * each read from a different dependency group of the injected repository. Each block runs once, on
 * the first read of its `value`, and the result is kept, so later changes to the device or
 * settings are not seen. Missing permissions, absent services and thrown exceptions turn into
 * empty strings, zero or an error result rather than exceptions. Only the device block calls the
 * private hashing helper.
 */
package app.deviceinfo

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.RemoteException
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import androidx.core.content.ContextCompat
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.platform.AdvertisingIdResult
import com.devtodev.analytics.internal.platform.ApplicationData
import com.devtodev.analytics.internal.platform.DeviceConstants
import com.devtodev.analytics.internal.platform.DeviceResolution
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import sdk.core.internal.modules.info.version.SdkInfo
import sdk.core.internal.modules.platform.repository.RepositoryDi
import sdk.core.internal.modules.platform.repository.advertising.AdvertisingState
import sdk.core.internal.modules.platform.repository.tracking.AdTrackingSettings
import java.io.IOException
import java.security.MessageDigest
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong

class DeviceInfoProvider(val repositoryDI: RepositoryDi) {
    /**
     * Builds the app's version, build number, package and installer fields. A missing package or
     * an illegal state gives an empty version, and a missing package gives build 0.
     */
    val applicationData: Lazy<ApplicationData> = lazy {
        val context = repositoryDI.appDeps().packageSource.context
        val appVersion: String =
            try {
                val packageManager = context.packageManager
                packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (ex: PackageManager.NameNotFoundException) {
                ""
            } catch (ex: IllegalStateException) {
                ""
            }
        val packageName = context.packageName
        val appBuild =
            try {
                val packageManager = context.packageManager
                packageManager.getPackageInfo(
                    context.packageName,
                    0
                ).longVersionCode
            } catch (ex: PackageManager.NameNotFoundException) {
                0L
            }
        // From API 30 (R) the initiating installer comes from install-source info, and older
        // devices use the installer package name. A null from either becomes an empty string.
        val appStoreName =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val packageManager = context.packageManager
                packageManager.getInstallSourceInfo(context.packageName).initiatingPackageName ?: ""
            } else {
                context.packageManager.getInstallerPackageName(context.packageName) ?: ""
            }

        ApplicationData(
            appVersion = appVersion,
            appBundleVersion = packageName,
            appBuild = appBuild,
            appStoreName = appStoreName,
            sdkVersion = SdkInfo.version,
            apiVersion = 1L,
            game = "Unity"
        )
    }

    val deviceConstants: Lazy<DeviceConstants> = lazy {
        val source = repositoryDI.deviceDeps().deviceSource
        val context = source.context
        val androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // The telephony service is only looked up when the source reports phone-state access, so
        // carrier name and network operator fall back to empty strings otherwise.
        val telephonyManager =
            if (source.hasPhoneState())
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            else null
        val carrierName = telephonyManager?.networkOperatorName ?: ""
        val osVersion = Build.VERSION.RELEASE
        // A fresh random UUID is made once per provider instance, because the lazy keeps it after
        // the first read.
        val loginUuid = UUID.randomUUID().toString()
        // Prefers IMEI, then MEID, then an empty string. A SecurityException when reading them
        // also gives an empty string.
        val phoneId = if (source.hasPhoneState()) {
            try {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val imei = telephonyManager.imei
                val meid = telephonyManager.meid
                imei ?: meid ?: ""
            } catch (ex: SecurityException) {
                ""
            }
        } else ""

        val advertisingTrackingEnable = !AdTrackingSettings.isLimited()

        val language = Locale.getDefault().language
        // The MAC address is read only when ACCESS_WIFI_STATE is granted. A missing Wi-Fi service,
        // a null address or a RemoteException each give an empty string.
        val mac =
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                ""
            } else {
                (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?)?.let {
                    try {
                        it.connectionInfo.macAddress ?: ""
                    } catch (ex: RemoteException) {
                        ""
                    }
                } ?: ""
            }


        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val mobileCountryCode = telephonyManager?.networkOperator ?: ""

        // The Android ID is hashed into a 40-character hex SHA-1 by getOdin1.
        val odin1 = getOdin1(androidId)!!

        // With phone-state access, getSerial is tried first and falls back to the static SERIAL
        // field if the permission is still refused.
        val serial = if (source.hasPhoneState()) {
            try {
                Build.getSerial()
            } catch (ex: SecurityException) {
                Build.SERIAL
            }
        } else Build.SERIAL

        val timestamp = Date().time
        // offset from UTC in seconds
        val timezone = TimeZone.getDefault().getOffset(timestamp) / 1000

        // A missing property, or a failure while reading it, leaves the user agent empty.
        val userAgent = try {
            System.getProperty("http.agent") ?: ""
        } catch (ex: SecurityException) {
            ""
        } catch (ex: NullPointerException) {
            ""
        } catch (ex: IllegalArgumentException) {
            ""
        }

        DeviceConstants(
            androidId = androidId,
            carrierName = carrierName,
            osVersion = osVersion,
            loginUuid = loginUuid,
            phoneId = phoneId,
            advertisingTrackingEnable = advertisingTrackingEnable,
            language = language,
            macAddress = mac,
            manufacturer = manufacturer,
            model = model,
            mobileCountryCode = mobileCountryCode,
            odin1 = odin1,
            operatingSystem = "Android",
            serial = serial,
            timeZone = timezone,
            userAgent = userAgent
        )
    }

    val deviceResolution: Lazy<DeviceResolution> = lazy {
        val source = repositoryDI.deviceDeps().deviceSource
        val context = source.context
        val displayMetrics = context.resources.displayMetrics
        // Scales the baseline 160 dpi by the display's density factor. For example, a factor of
        // 2.75 gives 440.
        val density = (DisplayMetrics.DENSITY_DEFAULT * displayMetrics.density).toInt()
        val screenSize = source.screenSize()
        // Pixel size divided by the physical dots per inch on each axis gives the size in inches.
        // For example, 1080x2400 at 400 dpi gives 2.7 by 6.0, a diagonal of about 6.5795, then
        // 657.95 after scaling, rounded to 658, so the result is 6.58.
        val widthInches = screenSize.width.toDouble() / displayMetrics.xdpi.toDouble()
        val heightInches = screenSize.height.toDouble() / displayMetrics.ydpi.toDouble()
        // screen diagonal in inches, rounded to two decimals
        val diagonalInches = Math.sqrt(Math.pow(widthInches, 2.0) + Math.pow(heightInches, 2.0))
        val roundCoeff = 10.0.pow(2).toLong()
        val diagonal = (diagonalInches * roundCoeff).roundToLong().toDouble() / roundCoeff
        val screen = source.screenSize()
        // The larger side is always written first, so both portrait and landscape give the same
        // string, such as "2400x1080".
        val resolution =
            "${max(screen.width, screen.height)}x${min(screen.width, screen.height)}"
        DeviceResolution(
            density, diagonal, resolution
        )
    }

    /**
     * getAdvertisingIdInfo blocks while it talks to Google Play services, which is why an
     * IllegalStateException is recorded as a main-thread call. The catches go from specific to
     * general, so any other exception ends as Unhandled.
     */
    val advertisingIdResult: Lazy<AdvertisingIdResult> = lazy {
        val context = repositoryDI.advertisingDeps.value.advertisingSource.context
        val state: AdvertisingState = try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            AdvertisingState.Identified(
                adInfo.id,
                adInfo.isLimitAdTrackingEnabled
            )
        } catch (ex: IOException) {
            Logger.warning("advertisingId is not available", ex)
            AdvertisingState.ConnectionFailed
        } catch (ex: IllegalStateException) {
            Logger.warning("advertisingId is not available", ex)
            AdvertisingState.MainThread
        } catch (ex: GooglePlayServicesNotAvailableException) {
            Logger.warning("advertisingId is not available\n\tGoogle Play Services Not Available", null)
            AdvertisingState.NotInstalled
        } catch (ex: GooglePlayServicesRepairableException) {
            Logger.warning("advertisingId is not available\n\tGoogle Play Services Repairable", null)
            AdvertisingState.RecoverableError
        } catch (ex: ClassNotFoundException) {
            Logger.warning("advertisingId is not available", ex)
            AdvertisingState.LibraryNotFound
        } catch (ex: Exception) {
            Logger.warning("advertisingId is not available", null)
            AdvertisingState.Unhandled
        }

        // Each failure state maps to exactly one result. Only an identified state carries the ID
        // and the limit-ad-tracking flag.
        when (state) {
            is AdvertisingState.Identified -> AdvertisingIdResult.AdvertisingId(
                state.id,
                state.limitAdTracking
            )
            is AdvertisingState.ConnectionFailed -> AdvertisingIdResult.GooglePlayServiceConnectionFailed
            is AdvertisingState.MainThread -> AdvertisingIdResult.CalledOnMainThread
            is AdvertisingState.NotInstalled -> AdvertisingIdResult.GooglePlayNotInstalled
            is AdvertisingState.RecoverableError -> AdvertisingIdResult.GooglePlayRecoverableError
            is AdvertisingState.LibraryNotFound -> AdvertisingIdResult.AdvertisingIdClientLibraryNotFound
            is AdvertisingState.Unhandled -> AdvertisingIdResult.UnhandledException
        }
    }

    // SHA-1 of the given id as lowercase hex, or null if hashing fails
    private fun getOdin1(androidId: String): String? {
        // Stays null if any step throws, because the catch swallows the exception and the null is
        // returned.
        var odin1: String? = null
        try {
            val messageDigest = MessageDigest.getInstance("SHA-1")
            // ISO-8859-1 encodes one byte per character, so the string length equals the byte
            // count passed here.
            messageDigest.update(
                androidId.toByteArray(charset("iso-8859-1")),
                0, androidId.length
            )
            val sha1hash = messageDigest.digest()
            val sb = StringBuilder()
            for (b in sha1hash) {
                // Writes the high nibble and then the low nibble of each byte. For byte 0xAB,
                // toInt gives -85, and the mask removes the sign bits, leaving 0xA and then 0xB,
                // written as "ab".
                for (shift in intArrayOf(4, 0)) {
                    val dig = b.toInt() ushr shift and 0xf
                    val c: Char = if (dig <= 9) '0' + dig else 'a' + (dig - 10)
                    sb.append(c)
                }
            }
            odin1 = sb.toString()
        } catch (ignored: Exception) {
        }
        return odin1
    }
}
