/*
 * Declares the single hook that turns one incoming HTTP session into a NanoHTTPD Response.
 */
package fi.selbenix.maggio.library.news

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response

/**
 * Answers the requests that reach the local HTTP server; the server only hands them over.
 */
interface HttpServerResponseProvider {
    fun handleRequest(session: IHTTPSession): Response
}
