/*
 * Keeps one news feed cached on disk as a JSON map holding the untransformed response body and its
 * ETag, plus a second file holding the transformed text. `load` reads and parses the cache file on
 * `fsExecutor`, re-applies the optional transformer, rewrites the transformed file and fills
 * `cachedFeed` and `cachedResponseEtag`. It then posts `completion` to the caller's executor.
 * `save` sets the same two fields and writes both files on the calling thread. Whenever a feed is
 * held, its `contentFilePath` is set to the transformed file's absolute path.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File
import java.util.concurrent.Executor

class NewsFeedCache(
        private val cacheFilePath: String,
        private val fsExecutor: Executor,
        private val feedTransformer: FeedTransformer?,
        private val feedId: String?) {

    private val RESPONSE_KEY = "response_key"
    private val ETAG_KEY = "etag_key"

    var cachedFeed: NewsFeed? = null
    var cachedResponseEtag: String? = null

    /**
     * Derived from the cache path by suffix, e.g. "/data/feed.json" becomes
     * "/data/feed.json-transformed".
     */
    private val transformedFilePath:  String
        get() = cacheFilePath + "-transformed"

    fun load(callbackExecutor: Executor, completion: () -> Unit) {
        fsExecutor.execute {
            Helpers.loadStringFromDisk(File(cacheFilePath))?.let { responseBodyString ->
                try {
                    // The cache file is a JSON map holding the untransformed response and its ETag.
                    // The transformer is applied again here and its result is written to the transformed file.
                    val jsonAdapter = Gson()
                    // Malformed JSON or a value of another type throws, which the catch below
                    // logs, leaving any fields set before the failure in place.
                    val cachedData = jsonAdapter.fromJson(responseBodyString, HashMap::class.java)

                    // The ETag is stored before the feed is parsed, so a parse failure can leave
                    // an ETag with a null `cachedFeed`.
                    cachedResponseEtag = cachedData[ETAG_KEY] as String?

                    val cachedResponse = cachedData[RESPONSE_KEY] as String?
                    val cachedTransformedResponse =  cachedResponse?.let { feedTransformer?.transform(it, feedId) ?: it}

                    cachedFeed = NewsFeedParser.parseNewsFeed(cachedTransformedResponse)
                    val transformedFile = File(transformedFilePath);
                    cachedTransformedResponse?.let {
                        if (!Helpers.saveStringToDisk(transformedFile, it)) {
                            Log.debug("Error saving feed transformed file")
                        }
                    }
                    cachedFeed?.apply { contentFilePath = transformedFile.absolutePath }
                } catch (e: Exception) {
                    Log.warn(e.toString())
                }
            }

            // Posted whether or not the file existed or parsed, so anyone waiting on the load is
            // always released.
            callbackExecutor.execute { completion() }
        }
    }

    /**
     * The cache file keeps `responseString` rather than `transformedString`, which lets `load` run
     * the transformer again.
     */
    fun save(feed: NewsFeed, responseString: String, transformedString: String, cachedResponseEtag: String?) {
        cachedFeed = feed
        this.cachedResponseEtag = cachedResponseEtag
        val transformedFile = File(transformedFilePath)
        cachedFeed?.apply { contentFilePath = transformedFile.absolutePath }

        val gson = Gson()
        val data = mapOf(RESPONSE_KEY to responseString,
                ETAG_KEY to cachedResponseEtag)
        val jsonData = gson.toJson(data, HashMap::class.java)

        val cacheFile = File(cacheFilePath)
        // Creates any missing parent directories before the first write.
        cacheFile.parentFile.mkdirs()

        if (!Helpers.saveStringToDisk(cacheFile, jsonData)) {
            Log.debug("Error saving feed cache file")
        }
        if (!Helpers.saveStringToDisk(transformedFile, transformedString)) {
            Log.debug("Error saving feed transformed file")
        }
    }
}
