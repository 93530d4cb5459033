/*
 * Merges several JSON news feeds by collecting each feed's "articles" array and passing the list
 * of those arrays to a JavaScript merge(feeds) function run in a fresh Duktape engine. The
 * function's result is wrapped as {"articles": ...}, stringified and returned, while an empty
 * input, a missing script or an evaluation error yields null.
 */
package fi.selbenix.maggio.library.localnews

import com.squareup.duktape.Duktape

import com.fasterxml.jackson.databind.ObjectMapper

import fi.selbenix.common.Log
import fi.selbenix.common.tryCatch
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapperArray

/**
 * Local news feed merger
 * @param functionProvider Function that will provide a duktape function string that should do the merge
 *
 */
class LocalNewsFeedsMerger(val functionProvider: () -> String?) {
    fun merge(feeds: List<String>): String? {
        if (feeds.isEmpty()) {
            return null
        }

        val mergeFeedsFunction = functionProvider() ?: return null

        val duktape = Duktape.create()

        // Feeds that are not JSON objects or have no "articles" list map to null and are dropped
        // before the script sees them.
        val jsonWrappers = feeds.mapNotNull { feedJsonString ->
            tryCatch<List<Any?>?> {
                val dataMap =
                    ObjectMapper().readValue(feedJsonString, HashMap::class.java) as? Map<*, *>
                        ?: return@tryCatch null
                dataMap["articles"] as? List<Any?>
            }
        }

        val jsonWrapper = AnalyticsJsonWrapperArray(jsonWrappers)

        val mergedFeedsScript =
            """
            $mergeFeedsFunction
            
            var feeds = ${jsonWrapper.toString()}

            var mergedFeed = { "articles" : merge(feeds) }

            JSON.stringify(mergedFeed)
        
        """.trimIndent()

        val mergedFeed = try {
            duktape.evaluate(mergedFeedsScript) as String
        } catch (e: Exception) {
            Log.error(e)
            // The engine is closed on both the error and success paths to release its native
            // resources.
            duktape.close()
            return null
        }
        duktape.close()

        return when (mergedFeed) {
            "undefined", "null" -> null
            else -> if (mergedFeed.isBlank()) null else mergedFeed
        }
    }
}
