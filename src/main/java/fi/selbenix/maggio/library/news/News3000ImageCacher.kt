/*
 * Maps each display image to a URL through the URL maker, drops images for which no URL is
 * produced, and passes the remaining list to the precache function in one call.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.n3k.DisplayItem
import java.net.URL

class News3000ImageCacher(

    val urlMaker: News3000ImageURLMaker,
    val precacheImages: (List<URL>) -> Unit,

) {

    private fun urlFor(image: DisplayItem.Image): URL? {
        return urlMaker.urlForImage(image)
    }

    fun cacheImages(images: List<DisplayItem.Image>) {
        precacheImages(images.mapNotNull { urlFor(it) })
    }

}
