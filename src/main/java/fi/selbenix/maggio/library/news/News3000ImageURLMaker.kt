/*
 * Builds the URL to fetch for a news image, picking a scaled URL or the plain one from the image's
 * size parameters. The screen size is squared on its longer side so that full-screen images share
 * one bound. Every scaled request passes through makeUrl, which rounds the size up and delegates
 * to the injected ScaledURLMaker, whose default builds the URL with ScaledImageUrlProvider and
 * returns null on any failure.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.IntSize
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.Size
import java.net.URL
import kotlin.math.max

class News3000ImageURLMaker(

    val scaledURLMaker: ScaledURLMaker = ScaledURLMaker.default,

    screenSize: Size,
    val screenScale: Int,

) {

    /**
     * Inside let, screenSize is the constructor parameter; a 320 by 480 screen becomes 480 by 480,
     * so the bound is the same in either orientation.
     */
    val screenSize = let {
        val maxSide = max(screenSize.width, screenSize.height)
        Size(maxSide, maxSide)
    }

    private fun makeUrl(
        url: URL,
        size: Size,
        scale: Int,
        scaleMode: ScaledImageUrlProvider.ScaledImageMode,
    ): URL? {
        // The size is rounded up so a fractional size such as 100.4 asks for 101, never for a
        // smaller image.
        return scaledURLMaker.call(
            url,
            size.rounded(Size.RoundMode.UP),
            scale,
            scaleMode,
        )
    }

    fun layoutUrl(
        image: DisplayItem.Image,
        scale: Int,
    ): URL? {
        // Unlike urlForImage, the caller picks the scale here; an image without a URL gives null.
        return image.url?.let { layoutUrl(it, image.size, scale) }
    }

    fun urlForImage(image: DisplayItem.Image): URL? {
        val url = image.url ?: return null
        return when (image.sizeParameters) {
            // The image size is fitted into the squared screen size before scaling with the screen
            // scale.
            ImageNode.SizeParameters.SCREEN -> makeUrl(
                url,
                image.size.aspectFitInEnclosing(screenSize),
                screenScale,
                ScaledImageUrlProvider.ScaledImageMode.CROP,
            )
            ImageNode.SizeParameters.LAYOUT -> layoutUrl(url, image.size, screenScale)
            // NONE returns the source URL unchanged, with no scaling call.
            ImageNode.SizeParameters.NONE -> url
        }
    }

    private fun layoutUrl(url: URL, size: Size, scale: Int): URL? {
        return makeUrl(
            url,
            size,
            scale,
            ScaledImageUrlProvider.ScaledImageMode.CROP,
        )
    }

    data class ScaledURLMaker(
        val call: (
            url: URL,
            size: Size,
            scale: Int,
            scaleMode: ScaledImageUrlProvider.ScaledImageMode
        ) -> URL?
    ) {

        companion object {
            val default = ScaledURLMaker { url, size, scale, scaleMode ->
                try {
                    URL(
                        ScaledImageUrlProvider.scaledImageUrl(
                            url.toString(),
                            IntSize(size.width.toInt(), size.height.toInt()),
                            scale,
                            scaleMode,
                        )
                    )
                } catch (ex: Exception) {
                    // Any exception while building or parsing the scaled URL becomes null, which
                    // the image cacher then drops.
                    null
                }
            }
        }

    }

}
