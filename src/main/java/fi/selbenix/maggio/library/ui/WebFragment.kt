package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import fi.selbenix.ads.WebViewWrapper
import fi.selbenix.ads.WebViewWrapperFactory
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsLinkTapHandler
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener

/*
    WebFragment is a Fragment that hosts WebViewWrapper, so it can load Web Content
 */
class WebFragment() : Fragment(), TabConfigEquality, ScrollableFragment {
    private var webViewWrapper: WebViewWrapper? = null
    private var contentUrl: String? = null
    private val linkTapHandler: ProviderSingleWrapper<Optional<NewsLinkTapHandler>> = Provider.linkTapHandler
    override var position: Int = 0

    companion object {
        const val KEY_CONTENT_URL = "contenturl"
        const val KEY_POSITION = "position"

        const val KEY_NAVIGATION_SOURCE = "navigationsource"
        const val KEY_UPDATE_FRONT_TAB = "updatefronttab"

        fun createWebFragment(
            contentUrl: String,
            position: Int,
            navigationSource: PageViewEventListener.PageViewEventNavigationSource?,
            updateFrontTab: Boolean?
        ): WebFragment {
            val webFragment = WebFragment()
            val bundle = Bundle()
            bundle.putString(KEY_CONTENT_URL, contentUrl)
            bundle.putInt(KEY_POSITION, position)

            navigationSource?.let {
                // Optional arguments are written only when given, so readers must treat a missing
                // key as "not set".
                bundle.putSerializable(KEY_NAVIGATION_SOURCE, navigationSource)
            }

            updateFrontTab?.let {
                // Absent rather than false when null, so the stored value alone cannot tell
                // "unset" from false.
                bundle.putBoolean(KEY_UPDATE_FRONT_TAB, updateFrontTab)
            }

            webFragment.arguments = bundle
            return webFragment
        }
    }

    /**
     * Tab identity rests on the content URL only; a null URL matches only a configuration whose
     * URL is also null.
     */
    override fun matches(tabConfiguration: TabConfiguration) = contentUrl == tabConfiguration.contentUrl

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            contentUrl = it.getString(KEY_CONTENT_URL)
            // Defaults to 0 when the key is missing.
            position = it.getInt(KEY_POSITION)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without an attached activity no view is created and null is returned.
        this.activity?.let { activity ->
            // Create a WebViewWrapper
            val webViewWrapper = WebViewWrapperFactory.webViewWrapper(
                activity,
                null,
                true
            )

            // Make sure we hook into WebView rendering logic to be able to open links
            webViewWrapper.view.webViewClient = object: WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    linkTapHandler.get()?.value?.let {
                        // Returns the handler's decision; true means the WebView does not load the
                        // URL itself. Without a handler the WebView navigates normally.
                        return it.conditionallyOpenArticleForURL(url, arguments)
                    }
                    return false
                }
            }

            // Create a WebChromeClient to be able to open external links on a real browser.
            webViewWrapper.view.settings.setSupportMultipleWindows(true)
            webViewWrapper.view.webChromeClient = object: WebChromeClient() {
                override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                    if (isUserGesture) {
                        // For a tapped link, the hit test result's extra holds the link URL;
                        // nothing opens if it is null.
                        view?.hitTestResult?.extra?.let { linkUrl ->
                            CommonIntentLauncher.openUrl(linkUrl, activity)
                        }
                        // Returning false tells the WebView no new window was created, so the link
                        // opens only in the external browser.
                        return false
                    } else {
                        // Called when javascript opens a window
                        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                    }
                }
            }

            // Load the content url if we have one and keep track of the WebViewWrapper
            contentUrl?.let  {
                webViewWrapper.loadUrl(it)
            }
            // Kept so onDestroy can dispose it and resetScroll can reach it; a wrapper from an
            // earlier view is disposed before being replaced.
            this.webViewWrapper?.dispose()
            this.webViewWrapper = webViewWrapper
            return webViewWrapper.view
        }

        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposed in onDestroy rather than onDestroyView, so the wrapper outlives a view teardown
        // until a new view replaces it or the fragment itself is destroyed.
        webViewWrapper?.let {
            it.dispose()
        }
        webViewWrapper = null
    }

    override fun resetScroll() {
        this.webViewWrapper?.view?.scrollTo(0,0)
    }
}
