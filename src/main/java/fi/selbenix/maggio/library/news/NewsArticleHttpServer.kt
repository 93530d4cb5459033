/*
 * Serves a local HTTP endpoint that maps request paths to files for news articles: per-article
 * assets, app asset packs that are shared globally or per injection context, and a generated
 * mraid.js. NewsArticleHttpServerImplementation receives each request from NanoHTTPD and calls
 * back into handleRequest. handleRequest reads the first path segment to choose a lookup route,
 * then streams the resolved file in chunks with a MIME type guessed from the URI. mraid.js is
 * instead built in memory from a file on disk plus a JSON client context. Requests are served only
 * after start, and listeningPort gives the port actually bound.
 */
package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status.BAD_REQUEST
import fi.iki.elonen.NanoHTTPD.Response.Status.INTERNAL_ERROR
import fi.iki.elonen.NanoHTTPD.Response.Status.NOT_FOUND
import fi.iki.elonen.NanoHTTPD.Response.Status.OK
import fi.iki.elonen.NanoHTTPD.newChunkedResponse
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.news.NewsArticleAssetType.ASSETS
import fi.selbenix.maggio.library.news.NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.asset.NewsLocalFileResponse
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

class NewsArticleHttpServer(
    /***
     * Used to look up articles and their asset directories
     */
    val articlesProvider: NewsFullArticlesProvider?,
    private val mraidFileProvider: () -> File?,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    port: Int = AUTO,
) : HttpServerResponseProvider {

    private val mimeTypeMap = MimeTypeMap.getSingleton()

    /**
     * Passing this lets the NanoHTTPD subclass route every session back to handleRequest; nothing
     * is served until start is called.
     */
    private val server = NewsArticleHttpServerImplementation(this, port)

    /**
     * With AUTO the OS picks the port, so read this after start to learn where to connect.
     */
    val listeningPort: Int
        get() = server.listeningPort

    override fun handleRequest(session: IHTTPSession): Response {
        Log.debug("NewsArticleHttpServer: Handling request ${session.uri}")

        // Request paths look like /<article uuid | global | injectionContext-<id>>/<asset path>
        val components = session.uri.split("/")
        // A leading slash makes the first element empty, so "/abc" splits to ["", "abc"], which
        // has no asset path to serve.
        if (components.size < 3) {
            return badRequestResponse()
        }

        val target = components.subList(2, components.size).joinToString("/")
        val injectionContextPrefix = "injectionContext-"
        // For "/injectionContext-42/app-assets/a.js" the components are ["",
        // "injectionContext-42", "app-assets", "a.js"], giving target "app-assets/a.js" and id
        // "42"; any other first segment leaves the id null.
        val rawInjectionContextId = injectionContextPrefix.takeIf(components[1]::startsWith)?.let(components[1]::substringAfter)
        val globalAppAssets = components[1] == "global"
        val fullAppAssetsInjectionUseCase = globalAppAssets || rawInjectionContextId != null
        val fileName = if (fullAppAssetsInjectionUseCase) {
            if (target == "app-assets/mraid.js") {
                // The injection id, not an article, decides the extra context merged into the
                // script; a missing mraid file gives a server error rather than a not-found.
                return handleMraid(mraidFileProvider()?.absoluteFile ?: return internalErrorResponse(), null, rawInjectionContextId)
            } else {
                if (!target.startsWith("app-assets/")) {
                    return notFoundResponse()
                }
                // The path after "app-assets/" is resolved under the shared asset pack; with no
                // pack the empty dir makes fileInsideDir return null, which gives a 404.
                val assetsDir = AssetPackHolder.assetPack?.assetsDir.orEmpty()
                fileInsideDir(assetsDir, components.subList(3, components.size).joinToString("/"))?.absolutePath?.takeIf { File(it).exists() } ?: return notFoundResponse()
            }
        } else {
            val articleUuid = UUID.fromString(components[1])
            if (target == "mraid.js" || target == "app-assets/mraid.js") {
                return handleMraid(mraidFileProvider()?.absoluteFile ?: return internalErrorResponse(), articleUuid, null)
            }
            val articlesProvider = articlesProvider ?: return notFoundResponse()
            if (target.startsWith("app-assets/")) {
                val appAssetsDir = articlesProvider.feedAssetDirForArticle(articleUuid)?.appAssetPackDir?.invoke().orEmpty()
                fileInsideDir(appAssetsDir, components.subList(3, components.size).joinToString("/"))?.absolutePath?.takeIf { File(it).exists() } ?: return notFoundResponse()
            } else {
                // An unknown article is treated as a malformed request, whereas a known article
                // that lacks the asset gives a 404.
                val article = articlesProvider.articleForUuid(articleUuid) ?: return badRequestResponse()
                if (!article.hasAsset(target)) {
                    return notFoundResponse()
                }
                val assetsPath = articlesProvider.feedAssetDirForArticle(articleUuid)?.assetDirPathForArticle(components[1])
                val filePath = File(assetsPath, target).absolutePath
                // A missing file is refused only after its kind of download has been attempted;
                // otherwise, gallery photos included, the path goes to the stream factory even if
                // the file is not there yet.
                when {
                    (article.typeOfAsset(target) == ASSETS && article.assetsTriedToDownload && !File(filePath).exists()) ->
                        return notFoundResponse()
                    (article.typeOfAsset(target) == PHOTOS_REQUIRED_BY_HTML && article.requiredImagesForHtmlTriedToDownload && !File(filePath).exists()) ->
                        return notFoundResponse()
                    else -> filePath
                }
            }
        }

        return newChunkedResponse(
            OK,
            mimeTypeForFile(session.uri),
            NewsLocalFileResponse.Factory.createFileWaitingInputStream(fileName, executor, callbackExecutor),
        )
    }

    private fun handleMraid(mraidFile: File, articleUuid: UUID?, injectionContext: String?): Response {
        val contents = Helpers.loadStringFromDisk(mraidFile)
        if (contents == null) {
            return newFixedLengthResponse(NOT_FOUND, "application/javascript", null)
        } else {
            // The context is built in layers: article analytics first, then local feed ids, then
            // injection context entries, which overwrite earlier keys of the same name.
            val maggioClientContext = NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson(articleUuid).orEmpty().toMutableMap()
            val feedIds = Provider.localNewsFeedIdListManager.get()?.ids ?: emptyArray<String>()
            maggioClientContext["richie_local_news_ids"] = feedIds
            injectionContext?.let { InjectionContextProvider.contexts[it]?.context }?.let(maggioClientContext::putAll)
            // The loaded script is returned with an appended assignment of the context, as JSON,
            // to richie.injectedClientContext.
            return newFixedLengthResponse(
                OK,
                "application/javascript",
                """
            $contents
            
            richie.injectedClientContext = ${AnalyticsJsonWrapper(maggioClientContext)}
        """.trimIndent(),
            )
        }
    }

    fun start() {
        // Starts NanoHTTPD with a 5000 ms socket read timeout and a non-daemon listener thread.
        server.start(5000, false)
        Log.debug("NewsArticleHttpServer: Starting at port $listeningPort")
    }

    fun stop() {
        server.stop()
        Log.debug("NewsArticleHttpServer: Stopping at port $listeningPort")
    }

    /**
     * Canonical paths resolve .. and symlinks, and the separator suffix stops /base from matching
     * /base2, so "../x" under /base yields null; an empty base or an IOException also yields null.
     */
    private fun fileInsideDir(baseDir: String, relativePath: String): File? {
        if (baseDir.isEmpty()) return null
        return try {
            val base = File(baseDir).canonicalFile
            val file = File(base, relativePath).canonicalFile
            val basePrefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
            file.takeIf { it.path.startsWith(basePrefix) }
        } catch (e: IOException) {
            null
        }
    }

    private fun mimeTypeForFile(url: String): String {
        return url.mimeType(mimeTypeMap)
    }

    private fun badRequestResponse() = newFixedLengthResponse(BAD_REQUEST, "text/html", "")

    private fun notFoundResponse() = newFixedLengthResponse(NOT_FOUND, "text/html", "")

    private fun internalErrorResponse() = newFixedLengthResponse(INTERNAL_ERROR, "text/html", "")

    companion object {

        // Port 0 asks the OS for any free port.
        const val AUTO = 0
    }
}
