/*
 * Opens a news article by publisher item id, or opens a search result article, and reports through
 * a callback whether it opened. For an id, the article and its feed configuration are looked up
 * asynchronously. A NewsAccess is then built from that configuration and refreshed. After the
 * refresh, the article is shown locally in NewsArticleActivity or handed to the remote presenter.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.ui.SignInCallbacks

class NewsArticleOpener(private val newsArticleProvider: PushNewsArticleProvider,
                        private val userProfile: UserProfile,
                        private val localeContext: LocaleContext,
                        private val signInCallbacks: SignInCallbacks,
                        private val activity: Activity,
                        private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
                        private val newsAccessProvider: (NewsFeedClientConfiguration?) -> NewsAccess) {

    /**
     * Read once from the holder when the opener is built, so a paywall set later is not seen by
     * this instance.
     */
    private val paywall: NewsPaywall? = NewsPaywallHolder.paywall

    /**
     * Opens the article with the given publisher item id.
     *
     * @param id          Publisher item id of the article
     * @param completion (Optional) Called with whether the article was opened
     */
    fun openArticleId(id: String,
                      groupId: String?,
                      navigationSource: PageViewEventListener.PageViewEventNavigationSource,
                      forceSingleArticle: Boolean,
                      updateFrontTab: Boolean,
                      completion: ((Boolean) -> Unit)?) {

        // Both the article and the configuration may be null here, and each branch below handles
        // those cases.
        newsArticleProvider.findArticleForPublisherItemId(id) { article: NewsArticle?, config: NewsFeedClientConfiguration? ->
            val newsAccess = newsAccessProvider(config)

            // The choice of how to open waits for the access refresh, so the remote presenter
            // receives the refreshed entitlements.
            newsAccess.refresh {
                // Articles not found locally are fetched remotely when possible
                if (article == null && remoteArticlesPresenter != null) {
                    // The remote presenter becomes responsible for calling completion, and the
                    // local path is skipped.
                    remoteArticlesPresenter.presentArticleWidthId(id, activity, navigationSource, updateFrontTab, userProfile, newsAccess.accessEntitlements, completion)
                    return@refresh
                }

                // Reached when the article is missing and there is no remote presenter, or when
                // the article exists without a configuration; completion is not called here.
                if (article == null || config == null) {
                    Log.warn("Did not get required information for showing article.")
                    return@refresh
                }

                val isOpened = NewsArticleActivity.startActivity(activity,
                        newsAccess,
                        userProfile,
                        config.articlesDisplayConfiguration,
                        config.adSlotIdentifier,
                        localeContext,
                        signInCallbacks,
                        navigationSource,
                        article,
                        paywall,
                        groupId,
                        forceSingleArticle,
                        updateFrontTab,
                        true)

                // Passes on the boolean result of startActivity unchanged.
                if (isOpened) {
                    completion?.invoke(true)
                } else {
                    completion?.invoke(false)
                }
            }
        }
    }

    /**
     * A contentless article is presented remotely by its publisherAnalyticsId, falling back to an
     * empty string. If there is no remote presenter, completion is not called. Other articles open
     * directly, and their display configuration is null when no presenter exists.
     */
    fun openSearchResultArticle(article: NewsArticle, completion: (Boolean) -> Unit) {
        if (article.isContentless) {
            remoteArticlesPresenter?.presentArticleWidthId(
                    article.publisherAnalyticsId() ?: "", activity, PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT, false, userProfile, null, completion)
        } else {
            val isOpened = NewsArticleActivity.startActivityForRemoteArticle(activity, article, remoteArticlesPresenter?.config?.singleArticleDisplayConfiguration, PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT, false, userProfile, null)
            completion(isOpened)
        }
    }

    companion object {

        /**
         * Shared across the process through the companion object; openers can be created from here
         * without holding a controller.
         */
        var factory: NewsArticleOpenerFactory? = null
    }
}
