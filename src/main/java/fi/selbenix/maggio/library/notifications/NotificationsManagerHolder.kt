/*
 * Holds one shared NotificationsManager; configure must run before it is read, and its context
 * provider always returns the given context.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.content.Context

internal object NotificationsManagerHolder {
    lateinit var notificationsManager : NotificationsManager
        private set

    fun configure(context: Context, application: Application) {
        notificationsManager = NotificationsManager({ context }, application)
    }
}
