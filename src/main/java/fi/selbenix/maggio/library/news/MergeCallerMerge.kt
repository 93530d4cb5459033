package fi.selbenix.maggio.library.news

import com.squareup.duktape.Duktape
import fi.selbenix.common.Log
import fi.selbenix.rxjava.Single

/**
 * Holds the function that merges the fetched merge URL contents into the feed data.
 */
data class MergeCallerMerge(
    val merge: (inputItems: List<String>) -> Single<String>
) {
    companion object {
        /**
         * Creates an instance that merges [data] with the merge URL contents using the
         * JavaScript `merge` function defined in [asset], evaluated by the Duktape engine.
         */
        fun duktape(
            data: String,
            asset: String
        ) = MergeCallerMerge { mergeURLContents ->
            if (mergeURLContents.all { it.isEmpty() }) {
                // Case: If the app is unable to fetch any data from the merge URL then return the old data
                Log.debug("Merge URLs returned empty strings, returning original data")
                // The all-empty check also covers an empty list, so with no merge URLs the feed
                // data passes through unchanged and no engine is created.
                Single.just(data)
            } else {
                val duktape = Duktape.create()

                // Prepare the merge function by passing in objects that return the JSON strings
                val feedNames = mergeURLContents.mapIndexed { index, _ -> "mergeData${index}" }
                mergeURLContents.zip(feedNames).forEach {
                    val (mergeURLData, feedName) = it
                    duktape.set(
                        feedName,
                        JSStringProvider::class.java,
                        object : JSStringProvider {
                            override fun getString(): String {
                                return mergeURLData
                            }
                        }
                    )
                }
                duktape.set(
                    "feedInput",
                    JSStringProvider::class.java,
                    object : JSStringProvider {
                        override fun getString(): String {
                            return data
                        }
                    }
                )

                // The feed input is parsed into an object, while the merge URL contents are passed
                // as raw strings, so the script's merge function must parse those itself. The
                // order is always the feed first, then the merge URLs in list order.
                val mergeInputArray =
                    listOf("JSON.parse(feedInput.getString())") + feedNames.map { "$it.getString()" }
                val jsCode = """
                    $asset
                    var inputs = [${mergeInputArray.joinToString(", ")}];
                    mergeOutput = JSON.stringify(merge(inputs));
                """.trimIndent()

                try {
                    // A non-string result or an empty string counts as a merge failure rather than
                    // an exception.
                    val mergeOutput = duktape.evaluate(jsCode) as? String
                    if (mergeOutput != null && mergeOutput.isNotEmpty()) {
                        Single.just(mergeOutput)
                    } else {
                        Single.error(MergeCaller.Failure.MergeFailure)
                    }
                } catch (exception: Throwable) {
                    Single.error(MergeCaller.Failure.JSException(exception))
                } finally {
                    // The engine is closed on every path, including after an exception.
                    duktape.close()
                }
            }
        }

        /**
         * Provides a string to the JavaScript code running in Duktape.
         */
        interface JSStringProvider {
            fun getString(): String
        }
    }
}
