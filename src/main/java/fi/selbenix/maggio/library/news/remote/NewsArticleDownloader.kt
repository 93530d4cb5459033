/*
 * Fetches a single news article by id from a remote base URL and parses it into a NewsArticle,
 * exposing the outcome as one Kovenant promise. The download goes through the shared
 * PromiseDownloader, then the bytes are decoded and parsed off the caller thread. Every failure,
 * whether thrown while building the request or reported by the download or the parse, ends up
 * rejecting the returned promise.
 */
package fi.selbenix.maggio.library.news.remote

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.maggio.library.util.PromiseDownloader
import java.net.URL
import java.net.URLEncoder
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.functional.bind
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then

class NewsArticleDownloader(private val baseUrl: URL, private val promiseDownloader: PromiseDownloader) {

    fun downloadArticle(articleId: String): Promise<NewsArticle, Exception> {
        val deferred = deferred<NewsArticle, Exception>()

        try {
            val urlEncodedArticleId = URLEncoder.encode(articleId, "utf-8")
            val articleUrl = baseUrl.toURI().resolve(urlEncodedArticleId).toURL()
            val downloadPromise = promiseDownloader.queue(promiseDownloader.urlDownloadFactory.downloadToMemory(articleUrl), true)

            // bind chains the parse promise onto the download, so a download failure or a parse
            // failure both reach fail and reject the deferred.
            downloadPromise.bind {
                parseArticle(it.downloadedBytes)
            }.then {
                deferred.resolve(it)
            }.fail {
                deferred.reject(it)
            }
        } catch (error: Exception) {
            // Synchronous errors, such as a malformed URI, are turned into a rejected promise
            // instead of being thrown to the caller.
            deferred.reject(error)
        }
        return deferred.promise
    }

    private fun parseArticle(bs: ByteArray?): Promise<NewsArticle, Exception> {
        // Null bytes produce a failed promise. Otherwise the bytes are decoded as UTF-8
        // immediately, and the Gson parse runs in a Kovenant task.
        bs?.let {
            val json = String(it, Charsets.UTF_8)
            return task {
                val gson = NewsFeedParser.singleArticleGson()
                gson.fromJson(json, NewsArticle::class.java)
            }
        }
        return Promise.ofFail(Exception("No article data downloaded"))
    }
}
