/*
 * Holds process-wide settings for building DistributionServiceHelper instances. Every field is
 * lateinit, so configure must run before either factory method, or reading a field throws
 * UninitializedPropertyAccessException. newContentService builds a helper from the server name and
 * issue list URL providers and the stored etag. newPublicService builds one from the fixed service
 * endpoint, an etag passed in by the caller and an auth token.
 */
package fi.selbenix.editions.internal.provider

import android.text.TextUtils
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.model.IssuesEtagStore

object DistributionServiceProvider : IDistributionServiceProvider {

    override fun newContentService(): DistributionServiceHelper {
        val etag = issuesEtagStore.etag
        val serverName: String? = serverNameProvider.invoke()
        val editionsIssueListUrl: String? = editionsIssueListUrlProvider.invoke()

        // It fails only when both providers return null; either value alone is enough, and the
        // other may still reach the helper as null.
        if (serverName == null && editionsIssueListUrl == null) {
            throw IllegalStateException("appconfig must contain a server name or a editions issue list url")
        }

        // Content requests carry no token, and the etag is read from the store each time this
        // method is called.
        return DistributionServiceHelper(serverName, downloadQueue, contentEndpointTemplate, versionPrefix, null, etag, editionsIssueListUrlProvider.invoke())
    }

    override fun newPublicService(etag: String?): DistributionServiceHelper {
        // The token provider is called each time, so a token that changes between calls is picked
        // up.
        val token: String? = authProvider.invoke()

        // A null or empty token is passed as null, so the helper never receives an empty
        // credential.
        return DistributionServiceHelper(
            serviceEndpoint,
            downloadQueue,
            contentEndpointTemplate,
            versionPrefix,
            if (TextUtils.isEmpty(token)) null else token,
            etag
        )
    }

    lateinit var issuesEtagStore: IssuesEtagStore

    lateinit var authProvider: () -> String?

    lateinit var serverNameProvider: () -> String?

    lateinit var editionsIssueListUrlProvider: () -> String?

    lateinit var downloadQueue: IUrlDownloadQueue

    lateinit var serviceEndpoint: String

    lateinit var contentEndpointTemplate: String

    lateinit var versionPrefix: String

    /**
     * Replaces every field on the shared object; contentEndpointTemplate and versionPrefix use
     * their defaults when they are not given.
     */
    fun configure(
        issuesEtagStore: IssuesEtagStore,
        authProvider: () -> String?,
        serverNameProvider: () -> String?,
        downloadQueue: IUrlDownloadQueue,
        serviceEndpoint: String,
        contentEndpointTemplate: String = "https://appdata.example/dist/%s",
        versionPrefix: String = "v4/",
        editionsIssueListUrlProvider: () -> String?
    ) {
        this.issuesEtagStore = issuesEtagStore
        this.authProvider = authProvider
        this.serverNameProvider = serverNameProvider
        this.downloadQueue = downloadQueue
        this.serviceEndpoint = serviceEndpoint
        this.contentEndpointTemplate = contentEndpointTemplate
        this.versionPrefix = versionPrefix
        this.editionsIssueListUrlProvider = editionsIssueListUrlProvider
    }
}
