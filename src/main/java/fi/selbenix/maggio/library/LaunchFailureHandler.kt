/*
 * Handles a failed launch by telling the app launch listener and scheduling another launch attempt
 * five seconds later.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Log
import java.util.concurrent.TimeUnit

internal class LaunchFailureHandler(private val app: MaggioStandaloneApp) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        Log.error("Could not get everything required for launch, retrying")
        // A rejection without a message falls back to the UNKNOWN error code.
        app.appLaunchListener?.onAppInitializationFailed(exception.message
                ?: LaunchError.UNKNOWN.code)
        // postDelayed takes milliseconds, so the delay is converted from seconds.
        app.assetPackDownloadRetryHandler.postDelayed({
            // Each failure posts one more continueLaunch call after the delay.
            app.continueLaunch()
        }, TimeUnit.SECONDS.toMillis(5L))
    }
}
