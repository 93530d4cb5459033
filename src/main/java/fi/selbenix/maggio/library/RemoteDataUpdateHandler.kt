/*
 * Ignores the boolean result and refreshes the news feeds. In the refresh callback it ends the
 * data update, then notifies feed listeners.
 */
package fi.selbenix.maggio.library

internal class RemoteDataUpdateHandler(
    private val app: MaggioStandaloneApp,
) : (Boolean) -> Unit {

    override fun invoke(updateResult: Boolean) {
        app.newsFeedsUpdater.updateNewsFeeds {
            app.remoteDataUpdateCoordinator.onFinishedUpdatingData()
            app.updateNewsFeedsNotifier.feedsUpdated()
        }
    }
}
