/*
 * Response body that returns the length and source it was constructed with. It parses the content
 * type only when that is requested.
 */
package fi.selbenix.okhttp3.internal.http

import fi.selbenix.okhttp3.MediaType
import fi.selbenix.okhttp3.ResponseBody
import fi.selbenix.okio.BufferedSource

class RealResponseBody(private val contentTypeString: String?, private val contentLength: Long, private val source: BufferedSource) : ResponseBody() {

    override fun contentLength(): Long {
        return contentLength
    }

    override fun contentType(): MediaType? {
        // A null type string gives a null media type.
        return if (contentTypeString != null) MediaType.parse(contentTypeString) else null
    }

    override fun source(): BufferedSource {
        return source
    }
}
