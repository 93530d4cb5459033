/*
 * Builds endpoint URLs from a fixed base plus a server name. Each getter builds a new URL and
 * throws IllegalStateException until configure has been called.
 */
package fi.selbenix.editions.internal.io

import android.net.Uri
import java.net.URL

object DistUrlProvider {

    private const val baseUrl = "https://appdata.provider.example/dist/"

    private var baseUrlWithProduct: String? = null

    private fun urlFromBaseUrl(path: String): URL =
        URL(
            Uri.parse(baseUrlWithProduct ?: error("not configured"))
                .buildUpon()
                .appendEncodedPath(path)
                .build()
                .toString()
        )

    fun configure(serverName: String) {
        // The name is appended without a separator: "news" gives ".../dist/news", then the paths
        // are added as segments after it.
        baseUrlWithProduct = "$baseUrl$serverName"
    }

    val authorizationUrl: URL get() = urlFromBaseUrl("v4/issues_authorization.json")
    val downloadInfoUrl: URL get() = urlFromBaseUrl("v4/download_info.json")
}
