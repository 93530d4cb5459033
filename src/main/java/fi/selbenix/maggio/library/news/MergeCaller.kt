/*
 * Fetches text from each configured URL, runs a script asset over the caller's data and those
 * texts, and yields the merged string. merge loads the script, builds the merger through
 * makeMerge, waits for all downloads from urlsSingle, and then applies the merger on the
 * scheduler. tryMerge wraps merge so that any error is logged and the input data is returned
 * unchanged.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.maggio.library.n3k.AssetAccess
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

class MergeCaller(
    private val assetAccess: AssetAccess,
    private val config: NewsFeedMergeConfiguration,
    private val makeMerge: (data: String, script: String) -> MergeCallerMerge = MergeCallerMerge.Companion::duktape,
    private val scheduler: Scheduler,
    private val urlSingleFactory: URLSingleFactory,
) {

    /**
     * Ways a merge can end. Each one is delivered as the error of the returned Single rather than
     * being thrown.
     */
    sealed class Failure : Exception() {

        data class AssetNotFound(val name: String) : Failure()

        data class NetworkError(val error: Throwable) : Failure()

        data class MergeUrlBadStatus(val url: URL, val status: Int) : Failure()

        data class MergeDataBadFormat(val url: URL) : Failure()

        data class TimedOut(val url: URL) : Failure()

        object MergeFailure : Failure()

        data class JSException(val error: Throwable) : Failure()
    }

    fun tryMerge(data: String): Single<String> {
        return this.merge(data)
            .doOnError { error -> Log.warn("Error during merge, returning original data: $error") }
            .onErrorReturnItem(data)
    }

    fun merge(data: String): Single<String> {
        // The script asset is decoded as UTF-8. If the asset is missing, the merge fails with
        // AssetNotFound at once, and no URL is fetched.
        val script = assetAccess.data(config.functionAsset)?.let { String(it, Charset.forName("UTF-8")) }
            ?: return Single.error(Failure.AssetNotFound(this.config.functionAsset))
        val merge = makeMerge(data, script)
        // The merger runs on the given scheduler, not on the thread that delivered the downloads.
        return this.urlsSingle()
            .observeOn(scheduler)
            .flatMap(merge.merge)
    }

    fun urlsSingle(): Single<List<String>> {
        // Zip waits for every URL and fails as a whole if any one fails, so one bad feed ends the
        // merge. The texts keep the order of config.urls.
        return Single.zip(this.config.urls.map { urlSingle(it) }) { results ->
            // The zipped results arrive as Object[], so the String type has to be restored here
            results.mapNotNull { it as? String }
        }
    }

    /**
     * config.timeout is in seconds. The request gets it in milliseconds (5 becomes 5000), and the
     * Single is also cut off after 5 seconds. The timeout sits after onErrorResumeNext, so a
     * time-out stays TimedOut and is not wrapped as NetworkError.
     */
    fun urlSingle(url: URL): Single<String> {
        return this.urlSingleFactory
            .makeMemorySingle(URLDownloadRequest(url = url, timeout = config.timeout * 1000))
            .onErrorResumeNext { Single.error(Failure.NetworkError(it)) }
            .timeout(config.timeout.toLong(), TimeUnit.SECONDS, scheduler, Single.error(Failure.TimedOut(url)))
            .flatMap { response ->
                when (response.statusCode) {
                    in 200..400 -> {
                        // This branch is reached for statuses 200 through 400 inclusive. Any other
                        // status, such as 500, ends in MergeUrlBadStatus. A body that is not valid
                        // UTF-8 ends in MergeDataBadFormat.
                        val str = response.bytes.asOptionalUTF8()
                        if (str == null) {
                            Single.error<String>(Failure.MergeDataBadFormat(url))
                        } else {
                            Single.just(str)
                        }
                    }
                    else -> Single.error<String>(Failure.MergeUrlBadStatus(url, response.statusCode))
                }
            }
    }
}

/**
 * The bytes as UTF-8 text, or null when they are not valid UTF-8.
 */
private fun ByteArray.asOptionalUTF8(): String? =
    try {
        // A fresh decoder reports malformed input by throwing, whereas String(bytes, charset)
        // would silently replace bad bytes.
        Charset.forName("UTF-8").newDecoder().decode(java.nio.ByteBuffer.wrap(this)).toString()
    } catch (e: java.nio.charset.CharacterCodingException) {
        null
    }
