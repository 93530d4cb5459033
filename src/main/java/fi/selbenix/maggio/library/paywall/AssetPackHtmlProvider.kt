/*
 * Gives access to HTML screen files inside a configured asset pack, first copying an mraid.js file
 * into the pack's assets directory. configure must run before any lazy property is first read,
 * because each is computed only once. A read before configuration caches null, and a later
 * updateAssetPack does not change values already computed. htmlFile, by contrast, looks the file
 * up again on every call.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.assetpacks.AssetPack

import java.io.File

object AssetPackHtmlProvider {
    private var assetPack: AssetPack? = null
    private var mraidFileProvider: (() -> File?)? = null

    val meteredArticleOverlayFile by lazy {
        ensureMraidExists()
        assetPack?.getFile("paymeter-overlay.html")
    }

    val welcomeScreenFile by lazy {
        ensureMraidExists()
        assetPack?.getFile("first-launch-welcome-screen.html")
    }

    val paywallScreenFile by lazy {
        ensureMraidExists()
        assetPack?.getFile("paywall.html")
    }

    val signInScreenFile by lazy {
        ensureMraidExists()
        assetPack?.getFile("sign-in.html")
    }

    val paywallOverlayFile by lazy {
        ensureMraidExists()
        assetPack?.getFile("paywall-overlay.html")
    }

    internal fun ensureMraidExists() {
        // With no provider, or when it returns null, nothing is copied, and an existing mraid.js
        // is never overwritten.
        val moduleMraidFile = mraidFileProvider?.invoke() ?: return

        val maggioMraidFile = File(assetPack?.assetsDir, "mraid.js")

        if (!maggioMraidFile.exists()) {
            Helpers.copyFile(moduleMraidFile, maggioMraidFile)
        }
    }

    fun configure(assetPack: AssetPack, mraidFileProvider: () -> File?) {
        this.assetPack = assetPack
        this.mraidFileProvider = mraidFileProvider
    }

    fun htmlFile(name: String): File? {
        ensureMraidExists()
        return assetPack?.getFile(name)
    }

    fun isConfigured(): Boolean {
        return assetPack != null
    }

    fun updateAssetPack(assetPack: AssetPack) {
        AssetPackHtmlProvider.assetPack = assetPack
    }
}
