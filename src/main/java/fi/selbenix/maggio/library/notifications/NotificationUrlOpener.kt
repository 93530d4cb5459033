/*
 * Both public methods go through the same extras lookup, so intentContainsExternalUrl answers true
 * exactly when openExternalUrlFromIntent would open something.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.Intent
import fi.selbenix.common.CommonIntentLauncher

/**
 * Opens the external browser URL that an alert notification put in its launch intent.
 */
class NotificationUrlOpener(private val context: Context) {

    private fun externalUrlFromIntent(intent: Intent): String? =
        intent.extras?.getString(NotificationAlertPresenter.KEY_EXTERNAL_BROWSER_URL)

    fun intentContainsExternalUrl(intent: Intent): Boolean = externalUrlFromIntent(intent) != null

    fun openExternalUrlFromIntent(intent: Intent) {
        // An intent with no extras, or without this key, returns here and opens nothing.
        val url = externalUrlFromIntent(intent) ?: return
        CommonIntentLauncher.openUrlInExternalBrowser(url, context)
    }
}
