/*
 * Shows a cancelable alert saying the user has no access to news. It uses the configuration's
 * title and text when they are present and falls back to localized strings otherwise. It can also
 * add a sign-in button that forwards to the sign-in callbacks.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.model.NoNewsAccessPaywallConfiguration
import fi.selbenix.maggio.library.ui.SignInCallbacks

internal fun showNoNewsAccessPaywallAlert(
    context: Context,
    localeContext: LocaleContext,
    configuration: NoNewsAccessPaywallConfiguration?,
    showSignIn: Boolean,
    showLoginCallbacks: SignInCallbacks?
) {
    val alertDialogBuilder = AlertDialog.Builder(context)
    val title =
        configuration?.title ?: localeContext.getString(R.string.ui_news_no_access_title)
    val message =
        configuration?.text ?: localeContext.getString(R.string.ui_news_no_access_message)
    alertDialogBuilder.setTitle(title)
    alertDialogBuilder.setMessage(message)
    alertDialogBuilder.setCancelable(true)

    // The neutral sign-in button is added only when showSignIn is true, and tapping it does
    // nothing if showLoginCallbacks is null.
    if (showSignIn) {
        alertDialogBuilder.setNeutralButton(
            localeContext.getString(R.string.ui_login_sign_in)
        ) { _: DialogInterface, _: Int ->
            showLoginCallbacks?.showLogin()
        }
    }

    // Any exception from creating or showing the dialog is logged instead of thrown, so the caller
    // goes on without the alert.
    try {
        alertDialogBuilder.create().show()
    } catch (e: Exception) {
        Log.error(e)
    }
}
