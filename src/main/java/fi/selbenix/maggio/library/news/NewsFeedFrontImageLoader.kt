/*
 * Binds one ImageView to a news article's front image. loadArticleFrontImage records the expected
 * store path and asks the store to load it. The store then calls imageAvailableAtPath, which
 * resolves the stored file and hands it to Picasso on the UI thread. The instance registers itself
 * as a store listener when it is built, so requestedImagePath and the invalidated flag decide
 * which callbacks still apply. invalidate cancels the pending Picasso request and ignores later
 * callbacks until the next loadArticleFrontImage.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.widget.ImageView

import com.squareup.picasso.Picasso

import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.rxjava.Single

class NewsFeedFrontImageLoader(
    private val imagesStore: NewsFeedFrontImagesStore,
    private val pathProvider: (langcode: String) -> String,
    private val imageView: ImageView,
    private val assetPack: AssetPack?
) : NewsFeedFrontImagesStore.NewsFeedFrontImagesStoreListener {

    private val picasso: Single<Picasso> = PicassoHolder.picasso
    /**
     * Path of the image last requested for this view; callbacks naming any other path are ignored,
     * so a late image for an earlier article never replaces the current one.
     */
    private var requestedImagePath: String? = null
    private var invalidated = false
    private val mainThreadExecutor = UiThreadExecutor

    init {
        imagesStore.addListener(this)
    }

    fun placeholderIsAvailable(): Boolean =
        assetPack?.getFilePath("list_image_placeholder_small_two_column.png") != null

    fun loadPlaceholder() {
        assetPack?.getFilePath("list_image_placeholder_small_two_column.png")
                ?.also { loadImageFromPath(it) }
    }

    fun loadArticleFrontImage(article: NewsArticle) {
        val articleImageFile = pathProvider(article.uuid().toString())
        // Only a change of path clears the view; asking again for the same path keeps the current
        // drawable, so loadImageFromPath can reuse it as a placeholder without a fade.
        if (requestedImagePath != articleImageFile) {
            picasso.success { it.cancelRequest(imageView) }
            imageView.setImageDrawable(null)
        }
        requestedImagePath = articleImageFile

        // Cleared here so callbacks for this request are honoured even after an earlier
        // invalidate.
        invalidated = false

        imagesStore.loadImage(articleImageFile)
    }

    fun invalidate() {
        invalidated = true
        picasso.success { it.cancelRequest(imageView) }
    }

    private fun loadImageFromPath(path: String) {

        picasso.success {
            it.load("file://$path")
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()

                    // If we are currently showing something, do not fade the new
                    // image in.
                    .apply {
                        // For example, when the placeholder is showing and the stored image
                        // arrives, the placeholder stays visible until the new bitmap replaces it.
                        if (imageView.drawable != null) {
                            placeholder(imageView.drawable)
                            noFade()
                        }
                    }
                    .into(imageView)
        }
    }

    override fun imageAvailableAtPath(path: String) {
        if (invalidated) return
        // Arriving for the wrong image
        if (requestedImagePath != path) return

        imagesStore.storedImagePath(path) { newPath ->
            // No stored image for this path.
            if (newPath == null) return@storedImagePath

            mainThreadExecutor.execute {

                // Both checks are repeated because requestedImagePath and invalidated may change
                // between queuing this task and running it on the UI thread.
                if (requestedImagePath != path) return@execute

                if (invalidated) return@execute

                // Cancel any running request before loading the stored image.
                picasso.success {
                    it.cancelRequest(imageView)
                }

                loadImageFromPath(newPath)
            }
        }
    }
}
