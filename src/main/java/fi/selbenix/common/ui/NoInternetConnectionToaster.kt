/*
 * Runs the action when an internet connection is available. Otherwise it shows a long toast with
 * the message resource and runs the fallback. A null context skips the check and runs the action.
 */
package fi.selbenix.common.ui

import android.content.Context
import android.widget.Toast
import fi.selbenix.common.R
import fi.selbenix.common.networking.NetworkStateProvider

fun runIfInternet(
    context: Context?,
    message: Int = R.string.ui_richie_no_internet_connection,
    run: () -> Unit,
    runElse: () -> Unit
) {
    if (context != null) {
        if (NetworkStateProvider.isInternetConnectionAvailable(context)) {
            run()
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            runElse()
        }
    } else {
        run()
    }
}
