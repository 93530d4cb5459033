/*
 * Runs a JavaScript filter function over a feed JSON string, in a new Duktape engine for each
 * call. It returns the transformed JSON. The input comes back unchanged when the identifier is
 * null, the script throws, or the result is blank, "null" or "undefined".
 */
package fi.selbenix.maggio.library.news

import com.squareup.duktape.Duktape
import fi.selbenix.common.Log
import org.json.JSONObject

class FeedTransformer(private val feedFilterFunctionJs: String) {

    @Suppress("TooGenericExceptionCaught")
    fun transform(feedJson: String, identifier: String?): String {
        identifier ?: run {
            Log.debug("transform function can't be used, identifier is null")
            return feedJson
        }

        val duktape = Duktape.create()
        // JSONObject.quote turns both strings into JS string literals. The script must define
        // filter(identifier, feed), and the stringified return value of that function is the
        // script's value.
        val js = """
            $feedFilterFunctionJs
            
            var feedInput = ${JSONObject.quote(feedJson)};

            JSON.stringify(filter(${JSONObject.quote(identifier)}, JSON.parse(feedInput)))
            
        """.trimIndent()
        val result = try {
            duktape.evaluate(js) as String
        } catch (exception: Exception) {
            Log.debug("error using the transform function")
            Log.error(exception)
            // The engine is closed on both the failure and success paths before returning.
            duktape.close()
            return feedJson
        }
        duktape.close()

        if (result == "undefined" || result == "null" || result.isNullOrBlank()) {
            Log.debug("no results from the transform function")
            return feedJson
        }

        return result
    }

}
