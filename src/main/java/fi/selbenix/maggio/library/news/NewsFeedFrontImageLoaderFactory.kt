/*
 * Builds one NewsFeedFrontImageLoader per ImageView, sharing the store and path provider; the
 * asset pack is read from AssetPackHolder once, when the factory is created.
 */
package fi.selbenix.maggio.library.news

import android.widget.ImageView

import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder

class NewsFeedFrontImageLoaderFactory(
    private val imagesStore: NewsFeedFrontImagesStore,
    private val pathProvider: (langcode: String) -> String
) {
    private val assetPack: AssetPack? = AssetPackHolder.assetPack
    fun loader(imageView: ImageView): NewsFeedFrontImageLoader {
        return NewsFeedFrontImageLoader(imagesStore, pathProvider, imageView, assetPack)
    }

}
