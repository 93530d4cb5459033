/*
 * Looks up raw data, font files and images by file name through three injected functions. It is
 * built either straight from an asset pack or with each function memoized in its own LRU cache.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import android.util.LruCache
import fi.selbenix.maggio.library.assetpacks.AssetPack
import java.io.File

/**
 * Provides access to assets inside an asset pack.
 */
data class AssetAccess(
    private val dataForFile: (file: String) -> ByteArray?,
    private val fontFile: (file: String) -> File?,
    private val loadImage: (file: String) -> Drawable?,
) {
    /**
     * Each accessor forwards to the function given at construction, and a null result means
     * nothing was found.
     */
    fun data(name: String) = dataForFile(name)
    fun font(name: String) = fontFile(name)
    fun image(name: String) = loadImage(name)

    companion object {
        @JvmStatic
        fun newWithAssetPack(assetPack: AssetPack) = AssetAccess(
            dataForFile = assetPack::getDataFile,
            fontFile = assetPack::fontFile,
            loadImage = assetPack::getDrawable,
        )

        @JvmStatic
        fun newCachingWithAssetPack(assetPack: AssetPack): AssetAccess {
            // Each cache holds up to 20 entries. Null results are never stored, so a missing file
            // is looked up again on every call.
            val dataCache = LruCache<String, ByteArray>(20)
            val fontFileCache = LruCache<String, File>(20)
            val imageCache = LruCache<String, Drawable>(20)

            return AssetAccess(
                dataForFile = memoized(dataCache, assetPack::getDataFile),
                fontFile = memoized(fontFileCache, assetPack::fontFile),
                loadImage = memoized(imageCache, assetPack::getDrawable),
            )
        }
    }
}
