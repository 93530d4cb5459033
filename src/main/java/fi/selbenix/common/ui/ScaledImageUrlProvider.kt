/*
 * Rewrites image URLs by setting query parameters so the backend can return a resized or
 * focal-point variant of the same image. scaledImageUrl first passes the URL through
 * centeredImageUrl, then checks a shared LRU cache keyed by the centered URL, width, height and
 * mode. On a miss it parses the URL, rebuilds its query with the size parameters and stores the
 * result. At either stage a malformed URL is logged and returned as it came in.
 */
package fi.selbenix.common.ui

import androidx.collection.LruCache
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.QueryKeyValuePair
import fi.selbenix.common.extensions.queryParams
import fi.selbenix.common.networking.queryStringFromQueryParams
import java.net.MalformedURLException
import java.net.URL

/**
 * Utility singleton class for generation of different crops of the same image by
 * adding parameters (if not already present) to the given image url. This makes the
 * assumption that the backend url supports the `width`, `height`, `dpr` and `mode`, parameters
 * in order to be able to return the correct image.
 */

object ScaledImageUrlProvider {

    /**
     * Shared by every caller of the object. The androidx LruCache counts each entry as 1 by
     * default, so it holds up to 1024 composed URLs and evicts the least recently used beyond
     * that.
     */
    private val urlCache = LruCache<CoverUrlCacheKey, String>(1024)

    /**
     * [ScaledImageMode.CROP] || [ScaledImageMode.FIT] || [ScaledImageMode.STRETCH]
     */
    enum class ScaledImageMode {
        CROP,
        FIT,
        STRETCH
        ;

        // The lowercase value written into the mode query parameter, e.g. FIT becomes "fit".
        internal val modeString: String
            get() {
                return when (this) {
                    CROP -> "crop"
                    FIT -> "fit"
                    STRETCH -> "stretch"
                }
            }
    }

    /**
     * As a data class, equals and hashCode cover all four fields, so a later request with the same
     * values hits the same cache entry.
     */
    private data class CoverUrlCacheKey(
        val imageUrl: String,
        val width: Int,
        val height: Int,
        val mode: ScaledImageMode,
    )

    // region objectPublic
    // Sets the focal point of the image; returns the url unchanged unless both coordinates are given.
    fun centeredImageUrl(imageUrl: String, centeredX: Float? = null, centeredY: Float? = null): String {
        /**
         * A focal point needs both axes, so a lone coordinate leaves the URL untouched.
         */
        if (centeredX == null || centeredY == null) {
            return imageUrl
        }

        val url = try {
            URL(imageUrl)
        } catch (error: MalformedURLException) {
            Log.error(error)
            return imageUrl
        }

        val params = centeredQueryParamsByModifyingOriginalParams(url, centeredX, centeredY)
        val queryString = queryStringFromQueryParams(params)
        return urlStringByReplacingQuery(url, queryString)
    }

    fun scaledImageUrl(
        imageUrl: String,
        targetSize: IntSize,
        dpr: Int,
        mode: ScaledImageMode = ScaledImageMode.STRETCH,
        centeredX: Float? = null,
        centeredY: Float? = null,
    ): String {
        return scaledImageUrl(
            imageUrl = imageUrl,
            width = targetSize.width,
            height = targetSize.height,
            mode = mode,
            dpr = dpr,
            centeredX = centeredX,
            centeredY = centeredY,
        )
    }

    fun scaledImageUrl(
        imageUrl: String,
        width: Int,
        height: Int,
        mode: ScaledImageMode = ScaledImageMode.STRETCH,
        dpr: Int,
        centeredX: Float? = null,
        centeredY: Float? = null,
    ): String {
        // Centering runs before the cache lookup, so the key's URL already carries center-x and
        // center-y. Requests that differ only in focal point therefore get separate entries.
        val centeredImageUrl = centeredImageUrl(
            imageUrl = imageUrl,
            centeredX = centeredX,
            centeredY = centeredY,
        )

        // If the url, width, height and mode match then we can reuse the url we generated
        // last time.
        val cacheKey = CoverUrlCacheKey(
            imageUrl = centeredImageUrl,
            width = width,
            height = height,
            mode = mode,
        )

        // A hit skips URL parsing and query rebuilding entirely.
        val cachedValue = urlCache.get(cacheKey)
        if (cachedValue != null) {
            return cachedValue
        }

        val url = try {
            URL(centeredImageUrl)
        } catch (error: MalformedURLException) {
            Log.error(error)
            // Nothing is cached on failure, so each call with the same bad URL logs again.
            return centeredImageUrl
        }

        val params = queryParamsByModifyingOriginalParams(url, width, height, dpr, mode)
        val queryString = queryStringFromQueryParams(params)
        val composedUrl = urlStringByReplacingQuery(url, queryString)
        urlCache.put(cacheKey, composedUrl)

        return composedUrl
    }
    // endregion objectPublic

    // region objectInternal
    private fun centeredQueryParamsByModifyingOriginalParams(
        url: URL,
        centeredX: Float,
        centeredY: Float,
    ): MutableList<QueryKeyValuePair> {
        // Old center values are dropped before the new ones are appended, so repeated calls
        // replace them rather than duplicate them. For example, a=1&center-x=0.1 with 0.5, 0.5
        // becomes a=1&center-x=0.5&center-y=0.5.
        val currentParams = url.queryParams().filter {
            it.key != "center-x" && it.key != "center-y"
        }.toMutableList()
        currentParams.add(QueryKeyValuePair("center-x", centeredX.toString()))
        currentParams.add(QueryKeyValuePair("center-y", centeredY.toString()))
        return currentParams
    }

    private fun queryParamsByModifyingOriginalParams(
        url: URL,
        width: Int,
        height: Int,
        dpr: Int,
        mode: ScaledImageMode,
    ): MutableList<QueryKeyValuePair> {
        // The surviving parameters keep their order, and width, height, dpr and mode are appended
        // after them in that order.
        val currentParams = url.queryParams().filter {
            it.key != "width" && it.key != "height" && it.key != "mode"
        }.toMutableList()
        currentParams.add(QueryKeyValuePair("width", width.toString()))
        currentParams.add(QueryKeyValuePair("height", height.toString()))
        currentParams.add(QueryKeyValuePair("dpr", dpr.toString()))
        currentParams.add(QueryKeyValuePair("mode", mode.modeString))
        return currentParams
    }

    private fun urlStringByReplacingQuery(url: URL, queryString: String): String {
        val urlString = url.toString()
        val urlQuery = url.query
        if (urlQuery.isNullOrBlank()) {
            return "$urlString?$queryString"
        }

        return urlString.replace(urlQuery, queryString)
    }
    // endregion objectInternal
}
