/*
 * Shared activity helpers. One shows an optional not-authorized dialog whose positive button opens
 * a configured URI. The other launches the sign-in screen for a result, picking the preview or
 * regular login activity.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import fi.keskisuomalainen.areader.R
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.login.ui.LoginActivity
import fi.selbenix.maggio.library.preview.ui.AuthorLoginActivity

object ActivityHelpers {
    const val KEY_KEEP_CURRENT_PAGE: String = "keep_current_page"

    @JvmStatic
    fun onAccessNotAuthorized(activity: Activity, localeContext: LocaleContext) {
        // The dialog appears only when this resource flag is true; otherwise the call does
        // nothing. Its texts come from localeContext, but the URI is read from the activity's own
        // resources.
        if (activity.resources.getBoolean(R.bool.m_config_no_auth_dialog_enabled)) {
            AlertDialog.Builder(activity)
                    .setTitle(localeContext.getString(R.string.ui_no_issue_auth_dialog_title))
                    .setMessage(localeContext.getString(R.string.ui_no_issue_auth_dialog_message))
                    .setNegativeButton(localeContext.getString(R.string.ui_no_issue_auth_dialog_close_button), null)
                    .setPositiveButton(
                            localeContext.getString(R.string.ui_no_issue_auth_dialog_ok_button)
                    ) { _, _ ->
                        activity.startActivity(Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(activity.resources.getString(R.string.m_config_no_auth_dialog_ok_uri))
                        ))
                    }
                    .show()
        }
    }

    @JvmStatic
    @JvmOverloads
    fun startSignInForResult(activity: Activity, uri: Uri? = null, bundle: Bundle? = null) {
        // Preview deployments sign in through AuthorLoginActivity and all others through
        // LoginActivity. The uri becomes the intent's data and may be null.
        val intent = if (LibraryDeployment.isPreview()) {
            Intent(Intent.ACTION_VIEW, uri, activity, AuthorLoginActivity::class.java)
        } else {
            Intent(Intent.ACTION_VIEW, uri, activity, LoginActivity::class.java)
        }
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        // Whichever activity was chosen, its result returns to the calling activity under
        // LoginActivity.REQUEST_SIGN_IN.
        activity.startActivityForResult(intent, LoginActivity.REQUEST_SIGN_IN)
    }
}
