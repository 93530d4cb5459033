/*
 * Shows a list of configured alert dialogs one after another. Whether each alert is due depends on
 * a last-shown time kept in SharedPreferences. presentAlerts takes the first alert and passes a
 * continuation that recurses on the rest. presentAlert either runs that continuation at once or
 * hands it to showAlert, which runs it when a button is tapped or the dialog is cancelled. For
 * ALWAYS_QUIT alerts, showAlert ends the process instead.
 */
package fi.selbenix.common.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.preference.PreferenceManager
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.AlertDescription
import java.util.Date
import kotlin.system.exitProcess

object AlertPresenter {

    /**
     * An alert is skipped when the app's versionCode is above maxVersion. Otherwise it is shown in
     * four cases: it is ALWAYS and more than 300000 ms have passed; it is ONCE and never recorded;
     * it is ALWAYS_QUIT; or its modified time is later than the stored time. For example, with
     * ALWAYS, lastShown 1000 and now 200000, the gap is 199000, so the alert is not due.
     */
    private fun presentAlert(
        context: Context,
        preferences: SharedPreferences,
        description: AlertDescription,
        function: () -> Unit,
    ) {
        val packageManager = context.packageManager
        val packageName = context.packageName
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val appVersion = packageInfo.versionCode
        val maxVersion = description.maxVersion
        // Each identifier has its own key, and the default 0L means never shown.
        val lastShownKey = "lastshown ${description.identifier}"
        val lastShown = preferences.getLong(lastShownKey, 0L)
        val nowDate = Date()
        val now = nowDate.time

        val alwaysAlertDue =
            (description.nagType == AlertDescription.NagType.ALWAYS) && (now - lastShown > 300000)
        val onceAlertUnseen = (description.nagType == AlertDescription.NagType.ONCE) && (lastShown == 0L)
        val alwaysQuitAlert = description.nagType == AlertDescription.NagType.ALWAYS_QUIT
        // A null modified time counts as 0, so it can never be newer than a stored time.
        val modifiedSinceShown = (description.modified?.time ?: 0L) > lastShown

        if (maxVersion != null && appVersion > maxVersion)
            function()
        else if (alwaysAlertDue || onceAlertUnseen || alwaysQuitAlert || modifiedSinceShown) {
            showAlert(context, description, function)
            // The time is written as soon as show() returns, so it records when the dialog
            // appeared, not when the user answered it.
            preferences.edit().putLong(lastShownKey, now).apply()
        } else
            function()
    }

    private fun showAlert(
        context: Context,
        description: AlertDescription,
        function: (() -> Unit)?,
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(description.title)
        val items = description.buttons.map { it.title }.toTypedArray()
        builder.setItems(items, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                // i indexes buttons directly, because items were mapped from the same list in the
                // same order.
                val actionUrl = description.buttons[i].actionUrl
                if (actionUrl != null) {
                    CommonIntentLauncher.openUrl(actionUrl.toString(), context)
                }
                if (description.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                    exitProcess(0)
                } else function?.invoke()
            }
        })

        builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(di: DialogInterface) {
                if (description.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                    exitProcess(0)
                } else function?.invoke()
            }
        })
        val dialog = builder.create()
        dialog.show()
    }

    fun presentAlerts(
        context: Context,
        alerts: List<AlertDescription>,
        preferencesName: String? = null,
    ) {
        // An empty list ends the chain. Each step drops one alert, so the recursion stops after
        // the last alert.
        val alert = alerts.firstOrNull()
        alert?.let {
            val preferences = if (preferencesName != null)
                context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            else
                PreferenceManager.getDefaultSharedPreferences(context)

            this.presentAlert(context, preferences, it) {
                this.presentAlerts(context, alerts.drop(1), preferencesName)
            }
        }
    }}
