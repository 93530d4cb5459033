/*
 * Builds an email intent whose body is the registered app info provider's string form, then starts
 * it from the held context. Nothing is sent when no provider is registered.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import fi.selbenix.maggio.library.model.AppInfoProviderHolder

class DebugInfoSender(val context: Context) {

    fun sendDebugInfo() {
        // Returns silently when the holder has no provider, so no activity is started.
        val infoProvider = AppInfoProviderHolder.appInfoProvider ?: return
        val body = infoProvider.toString()
        Intent(Intent.ACTION_SENDTO).apply {
            type = "message/rfc822"
            data = Uri.parse("mailto:support@app-vendor.example")
            putExtra(Intent.EXTRA_EMAIL, "support@app-vendor.example")
            putExtra(Intent.EXTRA_SUBJECT, "Send debug info to developer")
            putExtra(Intent.EXTRA_TEXT, body)
            // NEW_TASK lets startActivity run from a context that is not an activity, such as the
            // application context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }.also {
            context.startActivity(it)
        }
    }
}
