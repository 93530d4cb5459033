/*
 * Builds the HTTPS address of the app config endpoint from the app id, the package's version data
 * and a device-type string resource. configure fills the four fields from a Context, and
 * appconfigUrl turns them into query parameters.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.net.Uri
import fi.selbenix.common.R
import java.net.URL

object UrlProvider {
    private lateinit var appIdentifier: String
    private lateinit var versionCode: String
    private lateinit var clientVersion: String
    private lateinit var deviceType: String

    /**
     * Lazy, so it is built once on first read: configure must run before that, or the unset
     * lateinit fields throw, and later configure calls leave it unchanged.
     */
    val appconfigUrl by lazy {
        Uri.Builder().scheme("https").authority("appdata.vendor.example")
            .appendPath("config")
            .appendPath("v1")
            .appendQueryParameter("bundle_identifier", appIdentifier)
            .appendQueryParameter("client_version", clientVersion)
            .appendQueryParameter("build_version", versionCode)
            .appendQueryParameter("device_type", deviceType)
            .build()
            .toString()
            .let {
                URL(it)
            }
    }

    fun configure(context: Context, appId: String) {
        appIdentifier = appId
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        versionCode = packageInfo.versionCode.toString()
        clientVersion = packageInfo.versionName
        deviceType = context.getString(R.string.richiecommon_device_type)
    }
}
