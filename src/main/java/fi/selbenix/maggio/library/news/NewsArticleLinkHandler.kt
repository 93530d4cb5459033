/*
 * Turns a link into an article id by running a supplied JavaScript extractor in an embedded
 * Duktape engine, and hands a usable id to the open-article callback.
 */
package fi.selbenix.maggio.library.news

import android.os.Bundle
import com.squareup.duktape.Duktape
import fi.selbenix.common.Log

class NewsArticleLinkHandler(
    private val articlesLinkIdExtractorJs: String,
    private val bundle: Bundle? = null,
    private val openArticleCallback: (feedId: String, bundle: Bundle?, (success: Boolean) -> Unit) -> Unit,
) {
    private val jsEngine = Duktape.create()

    fun handleUrl(url: String, completion: (success: Boolean) -> Unit): Boolean {
        // The url is embedded in a JS string literal, so characters that could end it are escaped
        val escapedUrl = url
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
        val extractedId: Any? = try {
            // The extractor script must define parse; the evaluation result is the value of this
            // final call.
            jsEngine.evaluate("$articlesLinkIdExtractorJs \n parse(\"$escapedUrl\")")
        } catch (e: Exception) {
            Log.debug("Error evaluating js $e")
            // False means the link was not handled, and completion is never called.
            return false
        }
        return if (extractedId != null && extractedId is String) {
            // The strings "null" and "undefined" are rejected because a script can return them as
            // text.
            val hasValidId = extractedId.isNotBlank() && extractedId != "null" && extractedId != "undefined"
            if (hasValidId) {
                openArticleCallback(extractedId, bundle, completion)
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * Closes the engine; call this once the handler is no longer used.
     */
    fun invalidate() {
        jsEngine.close()
    }
}
