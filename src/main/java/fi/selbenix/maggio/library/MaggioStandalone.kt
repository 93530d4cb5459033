/*
 * Holds the single app state and the standalone app instance and broadcasts state changes to
 * listeners. create moves the state from UNINITIALIZED to WAITING and subscribes to launch
 * callbacks. The app then reports ready (OK) or failed (RECOVERABLE_ERROR), and startResettingApp
 * returns to WAITING and syncs the config again. Only the two launch callbacks notify listeners;
 * create, startResettingApp and setSdCardMissing change the state silently.
 */
package fi.selbenix.maggio.library

import android.app.Application

import fi.selbenix.maggio.library.notifications.NotificationsManager

object MaggioStandalone : MaggioStandaloneApp.AppLaunchListener {

    private val appStateListeners = mutableSetOf<AppStateListener>()
    /**
     * Error codes already reported in this process; codes are only ever added, never cleared.
     */
    private val initErrorsSent = mutableSetOf<String>()

    internal var maggioStandaloneApp: MaggioStandaloneApp? = null

    var state: AppState = AppState.UNINITIALIZED
        private set

    internal fun create(
        application: Application,
        userProfile: UserProfile,
        notificationsManager: NotificationsManager
    ) {
        maggioStandaloneApp = MaggioStandaloneApp(application, userProfile, notificationsManager)
        maggioStandaloneApp?.appLaunchListener = this
        state = AppState.WAITING
    }

    fun addAppStateListener(appStateListener: AppStateListener) {
        appStateListeners.add(appStateListener)
    }

    fun startResettingApp() {
        state = AppState.WAITING
        maggioStandaloneApp?.startAppConfigSync()
    }

    fun setSdCardMissing() {
        state = AppState.SD_CARD_MISSING
    }

    private fun notifyAppStateListeners(errorCode: String?) {
        // A snapshot is iterated because listeners, such as the one in AppStateExecutor, remove
        // themselves inside the callback.
        appStateListeners.toSet().forEach {
            it.onAppStateChanged(state, errorCode)
        }
    }

    fun removeAppStateListener(appStateListener: AppStateListener) {
        appStateListeners.remove(appStateListener)
    }

    override fun onAppReadyToLaunch() {
        state = AppState.OK
        notifyAppStateListeners(null)
    }

    override fun onAppInitializationFailed(errorCode: String) {
        state = AppState.RECOVERABLE_ERROR

        // Prevent multiple error reports of the same error within one app session
        if (!initErrorsSent.contains(errorCode)) {
            // For example, code E1 failing twice gives one report but two listener notifications.
            Librarian.reportException("App initialization failed with code $errorCode", null)
            initErrorsSent.add(errorCode)
        }

        notifyAppStateListeners(errorCode)
    }

    interface AppStateListener {
        fun onAppStateChanged(appState: AppState, errorCode: String?)
    }
}
