/*
 * Requests the preview app config for a chosen account and, once it arrives, records that account
 * in the companion's fields before handing the config to AppConfigUpdate, restoring the old values
 * if storing fails. The companion fields are process-wide and are read elsewhere, for instance by
 * AppConfigUpdater's preview request, so both a switch and cleanUp change what every reader sees.
 */
package fi.selbenix.maggio.library.preview.util

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.R
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.preview.model.Account

/**
 * Preview builds: switches the author's selected account by loading that account's preview app
 * config, which AppConfigUpdate stamps with the account's server name and Richie app id.
 */
class AuthorUtils(private val userProfile: UserProfile) {

    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun interface AccountSwitchCallback {
        fun onAccountSwitched(success: Boolean)
    }

    /**
     * The callback runs on the main thread; on failure the previously selected account stays.
     */
    fun switchSelectedAccount(context: Context, account: Account, callback: AccountSwitchCallback) {
        // Each switch builds a fresh helper aimed at the account's own server, sending the
        // signed-in author's authorization.
        val helper = DistributionServiceHelper(account.server, AppdataNetworkingHolder.INSTANCE.appdataNetworking,
            PREVIEW_APP_CONFIG_ENDPOINT, "", userProfile.authorization)
        helper.performGetPreviewAppConfigRequest(context.packageName, Librarian.getBuildVersion(context),
            object : DistributionServiceHelper.DistributionServiceCallback {
                override fun onRequestFinished(download: URLDownload, success: Boolean, exception: Exception?) {
                    val appConfig = download.responseAsUTF8String
                    // A transport failure, any status other than 200, or a null body all fail the
                    // switch before the selected account is touched.
                    if (!success || download.httpStatusCode != 200 || appConfig == null) {
                        Log.warn("Loading the app config of ${account.server} failed", exception)
                        callback.onAccountSwitched(false)
                        return
                    }
                    // Set before storing, since storing the config reads them.
                    val previousPreviewId = previewId
                    val previousRichieAppId = richieAppId
                    previewId = account.server
                    richieAppId = account.richieAppId
                    // The old values are held in locals so the completion can roll back; until
                    // storing finishes, other readers already see the new account.
                    AppConfigUpdate.INSTANCE.setAppConfig(appConfig, download.etag) { stored ->
                        if (!stored) {
                            previewId = previousPreviewId
                            richieAppId = previousRichieAppId
                        }
                        callback.onAccountSwitched(stored)
                    }
                }
            }, context.getString(R.string.richiecommon_device_type))
    }

    companion object {
        private const val PREVIEW_APP_CONFIG_ENDPOINT = "https://appdata.example/metadata/compat/preview/%s"

        /** Server name of the selected account; null until an account is selected. */
        var previewId: String? = null

        /** Richie app id of the selected account; null until an account is selected. */
        var richieAppId: String? = null

        /**
         * Forgets the selected account, the author's sign-in and accounts, and the stored app
         * config, so the next start asks the author to sign in again.
         */
        fun cleanUp(context: Context) {
            // Once cleared, later preview config requests carry no account id until an account is
            // switched to again.
            previewId = null
            richieAppId = null
            // newInstance can give null, and then the stored sign-in data is left as it is.
            UserProfile.newInstance(context)?.let {
                it.setString("preview.authResponse", null)
                it.clearAuthorization()
            }
            AppConfigUpdate.INSTANCE.cleanAppConfigWithoutNotifying()
        }
    }
}
