/*
 * Restarts the app by scheduling LaunchActivity through an alarm shortly in the future and then
 * terminating the process.
 */
package fi.selbenix.maggio.library

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import fi.selbenix.maggio.library.ui.LaunchActivity

object AppUtils {
    /**
     * Kills and restarts the app.
     */
    fun restartApp(context: Context) {
        val intent = Intent(context, LaunchActivity::class.java)
        // The request code comes from the current time cut to Int, so each restart gets its own
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        manager[AlarmManager.RTC, System.currentTimeMillis() + 100] = pendingIntent
        // The process exits right after scheduling, so nothing after this call runs; the alarm 100
        // ms later launches the app again.
        System.exit(0)
    }
}
