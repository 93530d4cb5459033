/*
 * Finishes launch once every prerequisite has resolved. It sets up analytics and the paywall,
 * reports readiness, then refreshes content and registers the launch event.
 */
package fi.selbenix.maggio.library

internal class LaunchReadyHandler(private val app: MaggioStandaloneApp) : (List<Any>) -> Unit {
    override fun invoke(results: List<Any>) {
        // The second launch promise resolves to the user token
        val userToken = results[1] as String
        app.setUserTokenInAnalytics(userToken)
        app.configurePaywallHtmlProvider()

        app.launchLogListener.onLogChanged("App ready to launch")
        app.launchLogListener.onStepCompleted(LaunchCompletedSteps.APP_READY_TO_LAUNCH.value)
        // Readiness is reported only after the user token and the paywall provider have been set.
        app.appLaunchListener?.onAppReadyToLaunch()
        app.refreshContentAfterLaunch()
        app.registerLaunchEvent()
    }
}
