package fi.selbenix.maggio.library

import fi.selbenix.common.Log

internal class LaunchFailureHandler(private val app: MaggioStandaloneApp) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        // Reports the failure, then schedules the whole launch again with no retry limit.
        Log.error("Could not get everything required for launch, retrying")
        app.appLaunchListener?.onAppInitializationFailed(exception.message
                ?: LaunchError.UNKNOWN.code)
        // postDelayed takes milliseconds, so retry follows almost at once.
        app.assetPackDownloadRetryHandler.postDelayed({
            app.continueLaunch()
        }, 5L)
    }
}
