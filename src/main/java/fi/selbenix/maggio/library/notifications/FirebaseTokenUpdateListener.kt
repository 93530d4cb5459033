/*
 * Produces a promise that resolves once a push token is stored in SharedPreferences under
 * "push_instance_token", and resolves it at once if one is already there. Otherwise it asks
 * FirebaseTokenUpdater for a token, stores it and resolves. It also listens for preference
 * changes, so a token written by other code settles the promise too. A handler rejects the promise
 * after 15 seconds if it is still pending. The deferred is shared with onSharedPreferenceChanged,
 * and each call replaces it, so the listener resolves only the latest promise.
 */
package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences
import android.os.Handler
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.LaunchCompletedSteps
import fi.selbenix.maggio.library.LaunchError
import fi.selbenix.maggio.library.MaggioLaunchLogListenerHolder
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

/**
 * Handler for Firebase ID promise.
 */
class FirebaseTokenUpdateListener(private val sharedPreferences: SharedPreferences): SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds the deferred from the most recent ensureFirebaseId call, which is the one the
     * preference listener resolves.
     */
    private var deferredFirebaseId: Deferred<Unit, Exception>? = null
    private val tokenUpdater: FirebaseTokenUpdater = FirebaseTokenUpdater()

    private val launchLogListener = MaggioLaunchLogListenerHolder

    private fun hasToken(): Boolean {
        return sharedPreferences.contains("push_instance_token")
    }

    /**
     * Handler() binds to the calling thread's Looper, so ensureFirebaseId must run on a thread
     * that has one. When the 15000 ms delay ends, a promise that has already settled is left
     * alone.
     */
    private fun timeoutFetchAfterTimeout(deferredFirebaseId: Deferred<Unit, Exception>) {
        Handler().postDelayed({
            if (!deferredFirebaseId.promise.isDone()) {//Timeout
                Log.error("Could not get Firebase id")
                deferredFirebaseId.reject(Exception(LaunchError.FIREBASE_ID_TIMEOUT.code))
            }
        }, 15000)
    }

    /**
     * Returns firebase id from SharedPreferences or receives new token from Firebase.
     *
     * @return A promise that resolves when a firebaseId is available. After 15 seconds the promise
     * will be rejected.
     */
    fun ensureFirebaseId(): Promise<Unit, Exception> {
        launchLogListener.onLogChanged("Ensuring firebase ID")
        val deferredFirebaseIdPromise: Deferred<Unit, Exception> = deferred()
        deferredFirebaseId = deferredFirebaseIdPromise

        // The listener is registered before the hasToken check, so a token written between the two
        // steps still resolves the promise.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)

        if (hasToken()) {
            launchLogListener.onLogChanged("Found firebase ID!")
            launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
            deferredFirebaseIdPromise.resolve(Unit)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        } else {
            tokenUpdater.updateToken({ firebaseId ->
                firebaseId?.let {
                    // Skips the write when a token already exists or the promise has already
                    // settled, for example by timeout, so a late callback cannot overwrite a
                    // stored token. The listener is removed first, so this class's own write does
                    // not re-enter onSharedPreferenceChanged.
                    if (!hasToken() && !deferredFirebaseIdPromise.promise.isDone()) {
                        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)

                        sharedPreferences.edit().putString("push_instance_token", it).apply()
                        launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
                        launchLogListener.onLogChanged("Updating firebase ID, done!")
                        deferredFirebaseIdPromise.resolve(Unit)
                    }
                } ?: run {
                    // A successful request that yields no token rejects with FIREBASE_ID_NULL
                    // rather than waiting for the timeout.
                    launchLogListener.onLogChanged("Updating firebase ID, null ID")
                    deferredFirebaseIdPromise.reject(Exception(LaunchError.FIREBASE_ID_NULL.code))
                }
            }, { exception ->
                launchLogListener.onLogChanged("Exception getting firebase ID ${exception.message}")
                deferredFirebaseIdPromise.reject(Exception("${LaunchError.FIREBASE_ID_RETRIEVING.code} ${exception.message}"))
            })

            // This message is logged when the timeout is scheduled, not when it fires.
            launchLogListener.onLogChanged("Timeout getting firebase ID")
            timeoutFetchAfterTimeout(deferredFirebaseIdPromise)
        }

        return deferredFirebaseIdPromise.promise
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        val pushTokenKey = "push_instance_token"
        if (key == pushTokenKey) {
            val pushToken = sharedPreferences.getString(pushTokenKey, null)
            // An empty token is ignored and the listener stays registered. After a non-empty
            // token, the listener is removed even if the promise had already settled.
            if (!pushToken.isNullOrEmpty()) {
                deferredFirebaseId?.let {
                    val promise = it.promise
                    if (!promise.isDone()) {
                        deferredFirebaseId?.resolve(Unit)
                    }
                }
                this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
            }
        }
    }
}
