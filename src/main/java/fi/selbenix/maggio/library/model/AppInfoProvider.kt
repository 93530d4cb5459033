/*
 * Builds a plain-text report of device, app, user and analytics attributes, one "Key: value" line
 * each, returned by toString. The constructor reads the display, the push token from default
 * shared preferences and the package version, label and id once, while the global attributes are
 * parsed lazily on first use. toString runs the inject helpers in a fixed order, and each one
 * appends lines through addAttribute to the string it is given. signedIn, userToken and
 * accessLevelAnalytics are mutable and are read at each toString call, so callers set them
 * beforehand.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager
import android.view.Display
import android.view.WindowManager
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AnalyticsUtils
import fi.selbenix.maggio.library.news.analytics.NewsEventAccessLevel
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.util.DiskUtils
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AppInfoProvider(
    private val contextProvider: () -> Context,
    userAgent: String,
    advertisingIdentifier: String?,
    isLimitTrackingEnabled: Boolean
) {

    private val userAgent = userAgent
    private val advertisingIdentifier = advertisingIdentifier
    private val isLimitTrackingEnabled = isLimitTrackingEnabled
    /**
     * Parsed from a JSON object string stored under global_attributes, and any exception, such as
     * a missing or malformed value, yields null. Being lazy, the result is computed once, null
     * included, so later preference changes are not seen by this instance.
     */
    val globalAttributes: Map<String, Any>? by lazy {
        try {
            val preferences = PreferenceManager.getDefaultSharedPreferences(contextProvider())
            val plistString = preferences.getString("global_attributes", null)
            val jsonObject = JSONObject(plistString)
            val keys = jsonObject.keys()
            // Map keys follow the JSON key iterator, and values are the raw JSON values, so nested
            // objects print as JSON text.
            keys.asSequence().associateWith { key -> jsonObject.get(key) }
        } catch (exception: java.lang.Exception) {
            null
        }
    }
    val display: Display
    val firebaseInstanceId: String
    var signedIn = false
    private val timestampFormatDefault: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US)
    /**
     * Unlike the default format, this one gets no time zone, so it formats in the device default
     * zone.
     */
    private val timestampFormatRFC3339: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US)
    var userToken = ""
    var versionNumber = "unknown"
    var appName = "unknown"
    var applicationId = "unknown"
    var accessLevelAnalytics: AccessLevelAnalytics? = null

    init {
        val context = contextProvider()
        display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        // Read once at construction, and the elvis keeps the field non-null when the stored value
        // is null.
        firebaseInstanceId = PreferenceManager.getDefaultSharedPreferences(context).getString("push_instance_token", "unknown") ?: "unknown"

        // Only NameNotFoundException is caught. If it is thrown before the assignments finish, the
        // remaining fields keep unknown.
        try {
            val packageManager = context.packageManager
            if (packageManager != null) {
                versionNumber = packageManager.getPackageInfo(context.packageName, 0).versionName
                val applicationInfo = packageManager.getApplicationInfo(context.applicationInfo.packageName, 0)
                if (applicationInfo != null) {
                    appName = packageManager.getApplicationLabel(applicationInfo).toString()
                }
            }

            applicationId = context.packageName
        } catch (exception: PackageManager.NameNotFoundException) {
            Log.error("unable to get app info for analytics")
        }

        // This makes the Timestamp attribute UTC.
        timestampFormatDefault.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * The call order fixes the line order of the output, e.g. AdvertisingTrackingEnabled always
     * precedes Timestamp. Each call recomputes every value except the cached global attributes and
     * the construction-time fields.
     */
    override fun toString(): String {
        var status = ""
        status = injectAdvertisingInfo(status)
        status = injectGlobalAttributes(status)
        status = injectOrientation(status)
        status = injectTimestamp(status)
        status = injectSystemInfo(status)
        status = injectSignedInStatus(status)
        status = injectExternalAttributes(status)
        status = injectAppInfo(status)
        status = injectDeviceInfo(status)
        return status
    }

    private fun injectAdvertisingInfo(status: String): String {
        var newStatus = status
        if (advertisingIdentifier != null) {
            newStatus = addAttribute(newStatus, "AdvertisingIdentifier", advertisingIdentifier)
        }
        // Tracking is enabled unless the user has turned on limit ad tracking.
        newStatus = addAttribute(newStatus, "AdvertisingTrackingEnabled", !isLimitTrackingEnabled)
        return newStatus
    }

    /**
     * Values are concatenated without escaping, so null prints as null and a value containing a
     * newline spans several lines. For example, key Version with value 1.2 gives "Version: 1.2"
     * followed by a newline.
     */
    private fun addAttribute(status: String, key: String, value: Any?): String {
        return status +
               key +
               ": " +
               value +
               "\n"
    }

    private fun injectTimestamp(status: String): String {
        val timestamp = Date()
        // Both attributes format the same Date instance, so they describe one instant in two
        // zones.
        val sixDecimalPlaceValue = timestampFormatDefault.format(timestamp)
        var newStatus = addAttribute(status, "Timestamp", sixDecimalPlaceValue)
        newStatus = addAttribute(newStatus, "TimestampLocalTZ", timestampFormatRFC3339.format(timestamp))
        return newStatus
    }

    private fun injectGlobalAttributes(status: String): String {
        var newStatus = status
        globalAttributes?.let {
            for ((key, value) in it) {
                newStatus = addAttribute(newStatus, key, value)
            }
        }

        return newStatus
    }

    private fun injectOrientation(status: String): String {
        val rotation = AnalyticsUtils.getOrientationFromResolution(display)
        val orientationString = AnalyticsUtils.getAnalyticsOrientation(rotation)
        return addAttribute(status, "Orientation", orientationString)
    }

    private fun injectSignedInStatus(status: String): String {
        return addAttribute(status, "UserIsSignedIn", signedIn)
    }

    private fun injectSystemInfo(status: String): String {
        var newStatus = status
        newStatus = addAttribute(newStatus, "OSVersion", Build.VERSION.RELEASE)
        newStatus = addAttribute(newStatus, "IsAndroid", java.lang.Boolean.TRUE)
        newStatus = addAttribute(newStatus, "FirebaseInstanceId", firebaseInstanceId)
        return newStatus
    }

    private fun injectDeviceInfo(status: String): String {
        var newStatus = status
        // Sizes come from the system resources, e.g. 1080 by 2340 pixels gives 1080x2340.
        val width = Resources.getSystem().displayMetrics.widthPixels
        val height = Resources.getSystem().displayMetrics.heightPixels
        newStatus = addAttribute(newStatus, "SCREEN_RESOLUTION", "${width}x${height}")
        // The DiskUtils values are appended as returned, and each one is queried separately.
        newStatus = addAttribute(newStatus, "DISK_TOTAL_MB", DiskUtils.totalSpace())
        newStatus = addAttribute(newStatus, "DISK_FREE_MB", DiskUtils.freeSpace())
        newStatus = addAttribute(newStatus, "DISK_USED_MB", DiskUtils.usedSpace())
        return newStatus
    }

    private fun injectExternalAttributes(status: String): String {
        var newStatus = status
        // Written unconditionally, so it appears even before a caller assigns userToken.
        newStatus = addAttribute(newStatus, "RichieDeviceIdentifier", userToken)
        // Preferences are read on every call, so a newly stored external user id shows up in the
        // next report. The line is omitted when none is stored.
        val preferences = PreferenceManager.getDefaultSharedPreferences(contextProvider())
        val externalUserId = preferences.getString("fi.selbenix.maggio.library.UserProfile.externalUserId", null)
        if (externalUserId != null) {
            newStatus = addAttribute(newStatus, "PublisherExternalUserId", externalUserId)
        }

        // Copied to a local val so the nullable var smart-casts and both calls use one instance.
        val analytics = accessLevelAnalytics
        if (analytics != null) {
            val accessLevel = analytics.accessLevel()
            newStatus = addAttribute(newStatus, "AccessLevel", accessLevel.analyticsValue)
            // Identity comparison against the enum constant, so the entitlement source is added
            // only for all-access entitlement.
            if (accessLevel === NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT) {
                newStatus = addAttribute(newStatus, "AllAccessEntitlementSource", analytics.allAccessEventSource().analyticsValue)
            }
        }

        return newStatus
    }

    private fun injectAppInfo(status: String): String {
        var newStatus = status
        newStatus = addAttribute(newStatus, "AppName", appName)
        newStatus = addAttribute(newStatus, "Version", versionNumber)
        newStatus = addAttribute(newStatus, "BundleID", applicationId)
        newStatus = addAttribute(newStatus, "UserAgent", userAgent)
        return newStatus
    }
}
