/*
 * Waits for all four launch prerequisites and then, on the UI thread, passes the combined results
 * to LaunchReadyHandler or the first failure to LaunchFailureHandler.
 */
package fi.selbenix.maggio.library

import nl.komponents.kovenant.all
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

internal class ContinueLaunchTask(private val app: MaggioStandaloneApp) : () -> Unit {
    override fun invoke() {
        // The list order matters, because LaunchReadyHandler reads the user token at index 1.
        all(arrayListOf(
            app.downloadAssetPackIfNeeded(),
            app.getUserToken(),
            app.waitForAppLaunchEntitlementsRefresh.promise,
            app.loadIssues()
        )).successUi(LaunchReadyHandler(app)).failUi(LaunchFailureHandler(app))
    }
}
