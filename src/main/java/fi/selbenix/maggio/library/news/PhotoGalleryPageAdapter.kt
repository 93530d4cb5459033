/*
 * Supplies the pages of a swipeable, zoomable photo gallery from a list of news photos. Each page
 * view is inflated, added to the container and returned as its own key, so isViewFromObject
 * matches it by equality and destroyItem removes that same view. A photo with a local name is
 * loaded from a file path once its file observer calls back; any other photo is loaded from its
 * URL, rewritten for the display when it can scale. Both kinds of load run only after the shared
 * Picasso Single succeeds.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Bitmap
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.squareup.picasso.Picasso
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.Helpers
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.rx.success
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.util.LocalFileObserver
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.rxjava.Single
import java.util.concurrent.Executors
import uk.co.senab.photoview.PhotoView

class PhotoGalleryPageAdapter(
        private val context: Context,
        private val photoGallery: ArrayList<NewsPhoto>,
        private val tapListener: () -> Unit,
        private val captionAlpha: () -> Float,
        private val photoPathProvider: (String) -> String) : PagerAdapter()
{

    private val layoutInflater = LayoutInflater.from(context)
    private val picasso: Single<Picasso> = PicassoHolder.photoGalleryPicasso
    private val loaders = ArrayList<LocalFileObserver>()
    /**
     * Every file observer this adapter creates is given this one executor, so they all share a
     * single thread.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val mainThreadCallbackExecutor = UiThreadExecutor

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Each page's key object is its root view, so the view can be removed directly, and its
        // photo's file observer with it.
        container.removeView(obj as View)
        (obj.findViewById<View>(R.id.m_gallery_photo).tag as? LocalFileObserver)?.let { loaders.remove(it) }
    }

    override fun getCount(): Int = photoGallery.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = layoutInflater.inflate(R.layout.m_photo_gallery_item, container, false)
        container.addView(view)
        val imageView: PhotoView = view.findViewById(R.id.m_gallery_photo)
        val captionContainer: FrameLayout = view.findViewById(R.id.m_gallery_photo_caption_container)
        val caption: TextView = view.findViewById(R.id.m_gallery_photo_caption)

        // The alpha is read only when the page is created, so later changes reach only pages
        // created afterwards.
        captionContainer.alpha = captionAlpha()

        val photo = photoGallery[position]

        // Zoom runs from 1x to 5x, and 3x is the step a double tap zooms to.
        imageView.minimumScale = 1f
        imageView.maximumScale = 5f
        imageView.mediumScale = 3f
        imageView.setOnDoubleTapListener(object : GestureDetector.OnDoubleTapListener {
            // Returning true consumes the single tap after the listener has run.
            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                tapListener()
                return true
            }

            override fun onDoubleTapEvent(event: MotionEvent): Boolean = false

            // A double tap toggles the zoom around the tapped point, with animation: at scale 2.2,
            // which is above the 1x minimum, it returns to 1x; at 1x it goes to 3x.
            override fun onDoubleTap(e: MotionEvent): Boolean {
                val scale = imageView.getScale()
                if (scale > imageView.minimumScale) {
                    imageView.setScale(imageView.minimumScale, e.x, e.y, true)
                } else {
                    imageView.setScale(imageView.mediumScale, e.x, e.y, true)
                }

                return true
            }
        })

        loadImage(imageView, photo)
        caption.text = photo.caption

        return view
    }

    private fun loadImage(view: ImageView, photo: NewsPhoto) {
        val localName = photo.localName
        // A local photo returns early, so its URL is never requested.
        if (localName != null) {
            val photoPath = photoPathProvider(localName)

            picasso.success {
                // Loading waits for the local file through the observer, which calls back on the
                // UI thread. Each local page's observer is kept in this list, and in its photo
                // view's tag, until the page is destroyed.
                loaders.add(LocalFileObserver(photoPath, executor, mainThreadCallbackExecutor) {
                    val creator = it.load("file://$photoPath")
                    // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel, which
                    // halves bitmap memory for large photos.
                    creator.config(Bitmap.Config.RGB_565)
                    creator.into(view, null)
                }.also { view.tag = it })
            }

            return
        }

        val newUrl: String
        // A scalable photo is requested at the display's squared maximum resolution in dp and its
        // rounded-up density scale, in fit mode, instead of at its original size.
        if (photo.canScale) {
            val size = Helpers.getSquaredMaxDisplayResolutionDP(context)
            newUrl = ScaledImageUrlProvider.scaledImageUrl(photo.url,
                    size,
                    Helpers.getDisplayDpiScaleCeiled(context),
                    ScaledImageUrlProvider.ScaledImageMode.FIT)
        } else {
            newUrl = photo.url
        }

        picasso.success {
            val creator = it.load(newUrl)
            creator.config(Bitmap.Config.RGB_565)
            creator.into(view)
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

}
