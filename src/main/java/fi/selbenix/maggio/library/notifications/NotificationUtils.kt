/*
 * Holds no state: each call fetches the NotificationManager from the given Context and leaves
 * early below API 26, so callers need no version checks of their own.
 */
package fi.selbenix.maggio.library.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Creates and deletes the app's notification channels; channels exist from Android 8 (API 26) on,
 * and on older versions these calls do nothing.
 */
object NotificationUtils {

    /**
     * Creating a channel that exists only updates its name. A silent channel (e.g. for download
     * progress) has low importance: no sound and no pop-up.
     */
    fun configureNotificationChannel(context: Context, channelId: String, name: String, silent: Boolean) {
        // NotificationChannel does not exist below API 26, so the check must come before one is
        // constructed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        // Any non-silent channel gets IMPORTANCE_DEFAULT, which may make sound but does not pop up
        // on screen.
        val importance = if (silent) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(channelId, name, importance)
        notificationManager(context).createNotificationChannel(channel)
    }

    fun deleteNotificationChannel(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        notificationManager(context).deleteNotificationChannel(channelId)
    }

    private fun notificationManager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
