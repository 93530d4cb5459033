/*
 * Downloads one remote news article by id. When the download succeeds, it records the article as
 * the latest downloaded remote article and opens it in NewsArticleActivity. The caller learns the
 * outcome through an optional callback. The work is asynchronous: the method returns before the
 * download finishes, and both outcome handlers run on the UI thread through Kovenant's successUi
 * and failUi.
 */
package fi.selbenix.maggio.library.news.remote

import android.app.Activity

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleActivity
import fi.selbenix.maggio.library.news.NewsArticlesTracker
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.util.PromiseDownloaderHolder

import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class NewsRemoteArticlePresenter(val config: RemoteArticlesConfig) {

    private val articlesTracker = NewsArticlesTracker.configuredInstance

    fun presentArticleWidthId(
        articleId: String,
        activity: Activity,
        navigationSource: PageViewEventListener.PageViewEventNavigationSource,
        updateFrontTab: Boolean,
        userProfile: UserProfile,
        accessEntitlements: kotlin.collections.List<String>?,
        completion: kotlin.Function1<Boolean, kotlin.Unit>?,
    ) {
        NewsArticleDownloader(config.remoteArticlesDownloadBaseUrl, PromiseDownloaderHolder.promiseDownloader()).downloadArticle(articleId) successUi {
            // Safe call: when no tracker is configured, the article is still opened but not
            // recorded.
            articlesTracker?.latestRemoteArticleDownloaded = it
            NewsArticleActivity.startActivityForRemoteArticle(activity, it, config.singleArticleDisplayConfiguration, navigationSource, updateFrontTab, userProfile, accessEntitlements)
            completion?.invoke(true)
        } failUi {
            // Failure only reports false, and no activity is started.
            completion?.invoke(false)
        }
    }
}
