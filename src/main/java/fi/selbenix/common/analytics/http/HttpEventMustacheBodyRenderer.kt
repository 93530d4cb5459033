package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Mustache
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.StringReader
import java.io.StringWriter

/**
 * Common renderer that handles setting up a Mustache template engine with some
 * Lambdas and deals with happily swallowing and reporting any errors.
 */
internal object HttpEventMustacheBodyRenderer {

    /**
     * Returns null when the template or the variables are null, or when rendering throws; the
     * exception is only logged. The helper lambdas are added to the caller's map, which is changed
     * in place.
     */
    fun renderTemplate(
        template: String?,
        templateVariables: HashMap<String, Any?>?,
        format: Boolean = false
    ): String? {
        try {
            if (templateVariables == null) return null
            if (template == null) return null

            // Writes the SHA-256 hash of the rendered section
            templateVariables["sha256"] = Mustache.Lambda { frag, out ->
                if (frag != null && out != null) {
                    out.write(Helpers.sha256Hash(frag.execute()))
                }
            }

            /**
             * An example usage:
             * {{{ firstNonNull ||consent_details.consent_keys.info.value||consent_consent_status_none.consent_keys.info.value}}}
             * This will loop through the parameters and pick the first one that isn't set to "null"
             */
            templateVariables["firstNonNull"] = Mustache.Lambda { frag, out ->
                if (frag != null && out != null) {
                    // The section is rendered first and then split, so each candidate is already
                    // the text of a variable; with format on, missing ones appear as "null". An
                    // empty candidate counts as non-null.
                    val renderedString: String = frag.execute()
                    // With the example above, a leading "||" makes the first part empty, and that
                    // part is returned.
                    val keyList = renderedString.split("||")
                    val result = keyList.firstOrNull { it != "null" } ?: "null"
                    out.write(result)
                }
            }

            /**
             * Writes the rendered section as is, or an empty JSON array
             * when it rendered to "null" or to nothing.
             */
            templateVariables["jsonArray"] = Mustache.Lambda { frag, out ->
                if (frag != null && out != null) {
                    val renderedObject = frag.execute()
                    if (renderedObject == "null" || renderedObject == "") {
                        out.write("[]")
                    } else {
                        out.write(renderedObject)
                    }
                }
            }

            // With format on, the variables are wrapped in JsonificatorContext, and lookups that
            // miss render as null, for example in JSON bodies.
            var actualVastQueryTemplateVariables = templateVariables as Any

            // "empty string -- if a value is not found, nothing is interpolated"
            val nullValue = if (format) {
                // "null string -- if a value is not found, null is written"
                actualVastQueryTemplateVariables = JsonificatorContext(templateVariables)
                "null"
            } else {
                ""
            }

            // HTML escaping is off because the output is sent as a request body, not HTML.
            val tpl = Mustache.compiler()
                .escapeHTML(false)
                .nullValue(nullValue)
                .compile(StringReader(template))
            val writer = StringWriter()

            tpl.execute(actualVastQueryTemplateVariables, writer)

            return writer.toString()
        } catch (e: Exception) {
            Log.error(e)
        }

        return null
    }
}
