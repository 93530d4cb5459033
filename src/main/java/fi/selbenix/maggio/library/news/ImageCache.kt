/*
 * Chooses the URL to load for an image by checking the URLs held in the HTTP cache. It returns the
 * requested URL if it is stored exactly; otherwise it looks for a stored URL with the same scheme,
 * authority and path and a larger 'width' value. Once the Single yields the cache, the lookup runs
 * on a CPU pool executor and calls the callback from that thread.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.success
import fi.selbenix.okhttp3.Cache
import fi.selbenix.rxjava.Single
import java.net.URI
import java.net.URL
import java.util.concurrent.Executor

/**
 * Resolves image URLs against the images available in the HTTP cache.
 */
internal class ImageCache(val cache: Single<Cache>, val networkStateProvider: NetworkStateProvider) {

    /**
     * Returns the URL itself if it is cached, otherwise the cached URL with the same path and the
     * largest 'width' parameter, if there is one. When offline, any cached width is accepted.
     */
    fun matchingOrLargestImageInMemoryCache(ignoringParametersUrl: URL?, callback: (URL?) -> Unit) {
        // No lookup and no callback happen until the Single succeeds.
        cache.success { cache ->
            executor.execute {
                if (ignoringParametersUrl == null) {
                    callback(null)
                } else {
                    // Each outcome leaves the block through return@run, so the callback is called
                    // only once, below.
                    val output = run {
                        val inputString = ignoringParametersUrl.toString()
                        for (cachedString in cache.urls()) {
                            if (cachedString == inputString) {
                                return@run ignoringParametersUrl
                            }
                        }

                        try {
                            val uri = Uri.parse(ignoringParametersUrl.toString())
                            // Drops the query and fragment so that cached size variants of the
                            // same image match by prefix.
                            val path = URI(uri.scheme, uri.authority, uri.path, null, null).toString()
                            // Without a width there is nothing to compare, so the requested URL is
                            // kept.
                            val requestedWidth = uri.getQueryParameter("width")?.toInt() ?: return@run ignoringParametersUrl
                            // Online, only a width strictly above the requested one wins. Offline,
                            // any width wins. Example: request width=300 with only width=200
                            // cached returns the requested URL when online and the 200 URL when
                            // offline.
                            var bestWidth = if (networkStateProvider.isInternetConnectionAvailable) requestedWidth else 0
                            var bestUri: String? = null

                            for (uriString in cache.urls()) {
                                if (uriString.startsWith(path)) {
                                    // A same-path entry without a width ends the search with the
                                    // requested URL. A non-numeric width throws and is caught
                                    // below.
                                    val widthString = Uri.parse(uriString).getQueryParameter("width") ?: return@run ignoringParametersUrl
                                    val width = widthString.toInt()
                                    if (width > bestWidth) {
                                        bestWidth = width
                                        bestUri = uriString
                                    }
                                }
                            }
                            return@run bestUri?.let { URL(it) } ?: ignoringParametersUrl
                        }
                        catch (e: Exception) {
                            return@run ignoringParametersUrl
                        }
                    }

                    callback(output)
                }
            }
        }
    }

    private val executor = ExecutorPool.cpuPoolExecutor

}
