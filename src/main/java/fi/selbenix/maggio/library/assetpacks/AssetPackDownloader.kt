package fi.selbenix.maggio.library.assetpacks

import android.content.Context

import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.util.FetchHolder

import java.io.File

/**
 * Downloads the asset pack for a given manifest URL and makes it available through [AssetPackHolder].
 */
class AssetPackDownloader {

    /**
     * If manifest URL is non-null and non-empty and a fetch instance is available, this method will download
     * all files required to make an instance of [AssetPack]. If an [AssetPack] results, it is injected via
     * [AssetPackHolder] and passed to [AssetPackHtmlProvider]. [completion] receives whether the request
     * succeeded; it receives true when there is nothing to download.
     */
    fun downloadAssetPack(context : Context,
                                  assetPackManifestUrl: String?,
                                  completion: (success: Boolean) -> Unit) {

        // A null, empty URL or missing fetch instance counts as nothing to download, so completion
        // reports success.
        if (assetPackManifestUrl == null) return completion(true)

        val fetch = FetchHolder.fetch ?: return completion(true)
        if (assetPackManifestUrl.isEmpty()) return completion(true)

        // The pack goes under the files directory; assets kept in the cache directory are moved by
        // migrateAssetPackDataIfNeeded.
        val baseDirPath = assetPackRootFolder(context).absolutePath
        val displayScale = Helpers.getDisplayDpiScale(context)
        val displayMetrics = context.resources.displayMetrics
        val assetPackRequest = AssetPackRequest(assetPackManifestUrl,
                                                baseDirPath, fetch,
                                                displayScale, displayMetrics)

        // The holder and the HTML provider are updated before completion runs, so completion can
        // already read the new pack.
        assetPackRequest.requestAssetPack { assetPack, success ->
            if (assetPack != null) {
                AssetPackHolder.injectAssetPack(assetPack)
                AssetPackHtmlProvider.updateAssetPack(assetPack)
            }

            // success may be false while a pack was still supplied; both values are passed on
            // unchanged.
            completion(success)
        }
    }

    companion object {
        @JvmStatic
        fun assetPackRootFolder(context: Context): File {
            return File(context.filesDir, AssetPackRequest.MAGGIO_ASSETS_DIR)
        }

        /**
         * Former location in the cache directory, used only by the migration.
         */
        fun oldAssetPackRootFolder(context: Context): File {
            return File(context.cacheDir, AssetPackRequest.MAGGIO_ASSETS_DIR)
        }
    }
}
