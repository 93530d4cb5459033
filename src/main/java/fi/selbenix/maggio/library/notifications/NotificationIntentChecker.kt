/*
 * Builds the notification openers for an activity and runs the given intent through
 * ActivityIntentNotificationProcessor. Each call to checkIntent creates fresh openers from the
 * injected dependencies. It builds an article opener only when a PushNewsArticleProvider is
 * present, an issue bookmark opener only when the app config enables Maggio, and a URL opener
 * every time. Openers that are not built are passed to the processor as null.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Intent
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.SignInCallbacks

internal class NotificationIntentChecker(

    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val localeContext: LocaleContext,
    private val notificationManager: NotificationsManager?,
    private val appConfig: AppConfig?,
    private val openIssue: (CatalogEntry, Int) -> Unit,
    private val displayIssue: (CatalogEntry) -> Unit,
    private val issueAccessInformationProvider: IssueAccessInformationProvider,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
) {

    fun checkIntent(intent: Intent) {

        // Null when newsArticleProvider is null. The activity must implement SignInCallbacks, or
        // the cast below throws. Access is worked out for each feed configuration:
        // freeFullArticleAccess falls back to false when the configuration or the flag is absent,
        // and the entitlement tags come from appConfig.
        val notificationArticleOpener =
            newsArticleProvider?.let { provider ->
                NewsArticleOpener(
                    newsArticleProvider = provider,
                    userProfile = userProfile,
                    localeContext = localeContext,
                    signInCallbacks = activity as SignInCallbacks,
                    activity = activity,
                    remoteArticlesPresenter = remoteArticlesPresenter,
                    newsAccessProvider = { configuration: NewsFeedClientConfiguration? -> NewsAccess(
                        configuration?.freeFullArticleAccess ?: false,
                        appConfig?.allAccessEntitlementProductTags,
                        issueAccessInformationProvider,
                        configuration?.accessEntitlementsList,
                    ) },
                ).let {
                    NotificationArticleOpener(activity, it)
                }
            }

        // A null appConfig counts as disabled, since null == true is false.
        val notificationIssueBookmarkOpener = if (appConfig?.isMaggioEnabled() == true) {
            NotificationIssueBookmarkOpener(activity, openIssue, displayIssue)
        } else {
            null
        }

        val notificationUrlOpener = NotificationUrlOpener(activity)

        // The processor gets all three openers, including the nullable ones, along with the
        // optional notification manager, and it reads the intent itself.
        ActivityIntentNotificationProcessor(notificationManager, notificationArticleOpener, notificationIssueBookmarkOpener, notificationUrlOpener).checkForNotificationData(intent)
    }
}
