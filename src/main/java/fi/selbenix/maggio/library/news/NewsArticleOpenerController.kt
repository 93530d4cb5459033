/*
 * Creates NewsArticleOpener instances from the user profile's app configuration and registers a
 * link tap handler when the controller is constructed. Every opener from one controller shares one
 * PushNewsArticleProvider and one entitlements provider.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.common.Optional
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.SignInCallbacks

class NewsArticleOpenerController(
        private val activity: Activity,
        private val signInCallbacks: SignInCallbacks,
        private val articlesLinkIdExtractorJs: String?,
        private val userProfile: UserProfile) : NewsArticleOpenerFactory {

    private val issueAccessProvider: MultiEntitlementsProvider = MultiEntitlementsProviderHolder.multiEntitlementsProvider

    /**
     * Falls back to an empty array when the profile has no filtered tab configurations.
     */
    private val pushNewsArticleProvider: PushNewsArticleProvider = PushNewsArticleProvider(userProfile.tabConfigurationsFilteredWithTabGroups ?: emptyArray<TabConfiguration>())

    /**
     * Runs after the property initializers above, which newArticleOpener depends on.
     */
    init {
        val linkTapHandler: NewsLinkTapHandler? = newArticleOpener()?.let { opener ->
            articlesLinkIdExtractorJs?.let {
                NewsLinkTapHandler(opener, it)
            }
        }

        // Wraps null when there is no app config or no extractor script, which replaces any
        // earlier handler with an empty Optional.
        Provider.linkTapHandler.set(Optional(linkTapHandler))
    }

    /**
     * Returns null without an app config. Each call builds a new opener and a new remote
     * presenter.
     */
    override fun newArticleOpener(): NewsArticleOpener? =
        userProfile.appConfig?.let {
            val remoteArticlesPresenter = userProfile.appConfig?.newsConfig?.remoteArticlesConfig?.let {
                NewsRemoteArticlePresenter(it)
            }

            NewsArticleOpener(pushNewsArticleProvider, userProfile, LocaleContextHolder.INSTANCE.localeContext, signInCallbacks, activity, remoteArticlesPresenter) {
                // When the feed configuration is null, free full article access defaults to true
                // and the access entitlements list is null.
                NewsAccess(
                        freeFullArticleAccess = it?.freeFullArticleAccess ?: true,
                        allAccessEntitlementProductTags = userProfile.appConfig?.allAccessEntitlementProductTags ?: emptyArray(),
                        entitlementsProvider = issueAccessProvider,
                        accessEntitlements = it?.accessEntitlementsList)
            }
        }
}
