/*
 * Adapts NanoHTTPD, bound to localhost only, by forwarding each session to the response provider;
 * a null session gets an empty 500 response.
 */
package fi.selbenix.maggio.library.news

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response.Status.INTERNAL_ERROR

class NewsArticleHttpServerImplementation(
    private val responseProvider: HttpServerResponseProvider,
    port: Int,
) : NanoHTTPD("localhost", port) {

    override fun serve(session: IHTTPSession?): Response {
        return if (session != null) responseProvider.handleRequest(session) else newFixedLengthResponse(INTERNAL_ERROR, "text/html", "")
    }
}
