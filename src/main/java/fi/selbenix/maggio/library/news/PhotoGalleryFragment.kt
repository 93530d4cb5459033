/*
 * Shows a list of news photos full screen in a swipeable pager and reports gallery analytics
 * events. newInstance packs the photos, start index, container article id, navigation source and
 * JSON-encoded article attributes into the arguments, and onCreate unpacks them and sends the open
 * and first-view events. onCreateView builds the pager, whose page changes update the "n/total"
 * counter, reset zoom and send swipe view events. Tapping a photo fades the toolbar and captions
 * in or out through the shared decorationVisibility state. A back stack listener sends the close
 * event once the fragment has left its fragment manager.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson

import fi.keskisuomalainen.areader.R
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.analytics.analyticsParametersFromArticle
import fi.selbenix.maggio.library.news.asset.PhotoPathProvider
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.ui.OrientationControlActivity

import java.util.ArrayList
import java.util.HashMap

import kotlin.math.max

import uk.co.senab.photoview.PhotoView

/**
 * Hosted only by activities that implement PhotoPathProvider; an OrientationControlActivity host
 * also gets orientation unlocked while the gallery is attached.
 */
@SuppressLint("SetTextI18n")
internal class PhotoGalleryFragment : Fragment() {
    companion object {
        const val GALLERY_KEY = "GALLERY_KEY"
        const val START_INDEX_KEY = "START_INDEX_KEY"

        const val CONTAINER_ARTICLE_UUID = "CONTAINER_ARTICLE_UUID"
        const val CONTAINER_ARTICLE_ATTRIBUTES = "CONTAINER_ARTICLE_ATTRIBUTES"
        const val NAVIGATION_SOURCE = "NAVIGATION_SOURCE"

        fun newInstance(
                gallery: ArrayList<NewsPhoto>,
                initialIndex: Int,
                containerArticle: NewsArticle,
                section: String,
                navigationSource: String
        ): PhotoGalleryFragment {
            return PhotoGalleryFragment().apply {
                arguments = Bundle().apply {
                    // The photos are copied into a new list before being stored. A negative
                    // initialIndex is stored as 0, so -3 becomes 0.
                    putParcelableArrayList(GALLERY_KEY, ArrayList(gallery))
                    putInt(START_INDEX_KEY, max(0, initialIndex))

                    putString(CONTAINER_ARTICLE_UUID, containerArticle.uuid().toString())

                    // The attributes are stored as a JSON string with an extra "Section" entry,
                    // and articleAttributes parses that string back into a map.
                    putSerializable(CONTAINER_ARTICLE_ATTRIBUTES,
                                    Gson().toJson(analyticsParametersFromArticle(containerArticle).toMutableMap().apply {
                                        put("Section", section)
                                    }))

                    putString(NAVIGATION_SOURCE, navigationSource)
                }
            }
        }
    }

    private lateinit var photoPathProvider: PhotoPathProvider
    private lateinit var containerArticleId: String
    private lateinit var navigationSource: String

    private var decorationVisibility = View.VISIBLE
    private var gallery: ArrayList<NewsPhoto>? = null
    private var startIndex: Int = 0
    /**
     * Last selected page, compared with each newly selected page to decide the swipe direction.
     */
    private var previousIndex = -1
    private lateinit var toolbar: Toolbar
    private lateinit var titleTextView: TextView
    private lateinit var viewPager: ViewPager
    private var orientationControl: OrientationControlActivity? = null
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Required precondition: attaching to any other activity fails here with
        // IllegalStateException.
        if (activity !is PhotoPathProvider) {
            throw IllegalStateException("$activity does not implement ${PhotoPathProvider::class.java}")
        }

        photoPathProvider = activity as PhotoPathProvider

        // Orientation support is optional. It is unlocked here and restored to the default in
        // close and in onDetach.
        if (activity is OrientationControlActivity) {
            orientationControl = activity as OrientationControlActivity
            orientationControl?.enableFullOrientationSupport()
        }
    }

    override fun onDetach() {
        orientationControl?.setDefaultOrientationSupport()
        super.onDetach()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // resetZoom is posted to the main thread 50 ms later instead of running inside this
        // callback.
        Handler(Looper.getMainLooper()).postDelayed({
            resetZoom()
        }, 50)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        gallery = arguments?.getParcelableArrayList(GALLERY_KEY)
        startIndex = arguments?.getInt(START_INDEX_KEY) ?: 0

        containerArticleId = arguments?.getString(CONTAINER_ARTICLE_UUID) ?: ""
        navigationSource = arguments?.getString(NAVIGATION_SOURCE) ?: ""

        // Seeding with startIndex makes the first swipe's direction relative to the page the
        // gallery opened on.
        previousIndex = startIndex

        // Open and first-view events are sent only on a fresh creation, not when the fragment is
        // recreated from saved state.
        if (savedInstanceState == null) {
            sendGalleryOpenEvent("tap")
            sendGalleryPhotoViewEvent(initialPhoto(), "tap")
        }
        setupSendingGalleryCloseEvent()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // No view is built without a context or gallery.
        val context = context ?: return null
        val gallery = gallery ?: return null

        val view = inflater.inflate(R.layout.m_photo_gallery, container, false)

        val closeButton = view.findViewById<Button>(R.id.m_photo_gallery_close_button)
        closeButton.text = localeContext.getString(R.string.ui_close_button)
        closeButton.setOnClickListener { close() }

        titleTextView = view.findViewById(R.id.m_photo_gallery_count_indicator)
        // For example, startIndex 2 in a gallery of 5 shows "3/5".
        titleTextView.text = "${startIndex + 1}/${gallery.size}"

        toolbar = view.findViewById(R.id.m_photo_gallery_toolbar)

        viewPager = view.findViewById(R.id.m_photo_gallery_view_pager)
        viewPager.offscreenPageLimit = 1
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                updateUI(position)
                // From page 2, selecting 3 gives LEFT_SWIPE and selecting 1 gives RIGHT_SWIPE; an
                // equal index also counts as RIGHT_SWIPE.
                val action = (if (previousIndex < position) Gesture.LEFT_SWIPE else Gesture.RIGHT_SWIPE).value
                previousIndex = position
                sendGalleryPhotoViewEvent(action)
            }
        })

        // The adapter gets a tap callback, the current caption alpha (1 or 0) so that newly
        // created pages match the decoration state, and a resolver from a photo's local name to a
        // path within the container article.
        viewPager.adapter = PhotoGalleryPageAdapter(
                context,
                gallery,
                { switchFullImageMode() },
                { if (decorationVisibility == View.VISIBLE) 1f else 0f },
                { localName -> photoPathProvider.localPathFromLocalName(localName, containerArticleId) }
        )

        viewPager.setCurrentItem(startIndex, false)
        return view
    }

    private fun switchFullImageMode() {
        val galleryItemCount = gallery?.size ?: 0
        // The target alpha is taken from the state before it is flipped: visible decorations fade
        // to 0, hidden ones to 1.
        val alpha = if (decorationVisibility == View.VISIBLE) 0f else 1f
        decorationVisibility = if (decorationVisibility == View.VISIBLE) View.GONE else View.VISIBLE

        toolbar.clearAnimation()
        toolbar.animate().setDuration(250).alpha(alpha)

        // Indexes past the pager's attached children give null from getChildAt and are skipped, so
        // only pages that currently exist are animated. Later pages read their alpha through the
        // adapter callback.
        for (index in 0..(galleryItemCount - 1)) {
            viewPager.getChildAt(index)?.let {
                val captionContainer = it.findViewById<FrameLayout>(R.id.m_gallery_photo_caption_container)
                captionContainer.clearAnimation()
                captionContainer.animate().setDuration(250).alpha(alpha)
            }
        }
    }

    private fun updateUI(position: Int) {
        val gallery = gallery ?: return

        val galleryItemCount = gallery.size
        titleTextView.text = "${position + 1}/$galleryItemCount"

        resetZoom()
    }

    private fun resetZoom() {
        val gallery = gallery ?: return

        for (index in 0..(gallery.size - 1)) {
            viewPager.getChildAt(index)?.let {
                val photoView = it.findViewById<PhotoView>(R.id.m_gallery_photo)
                // Only photos zoomed in beyond scale 1 are reset.
                if (photoView.scale > 1) {
                    // An identity matrix brings the photo back to its unzoomed state
                    photoView.setDisplayMatrix(Matrix())
                }
            }
        }
    }

    private fun close() {
        activity?.supportFragmentManager?.popBackStack()
        // Orientation is restored here as well as in onDetach.
        orientationControl?.setDefaultOrientationSupport()
    }

    private fun currentPhoto(): NewsPhoto? {
        val index = viewPager.currentItem
        // Guards the index against the gallery size. An empty or missing gallery gives null.
        return if (index < 0 || index >= (gallery?.size ?: 0)) {
            null
        } else {
            gallery?.get(index)
        }
    }

    private fun initialPhoto(): NewsPhoto? {
        return gallery?.get(startIndex)
    }

    /**
     * Nothing is sent when there is no photo or no stored article attributes.
     */
    private fun sendGalleryPhotoViewEvent(photo: NewsPhoto?, action: String) {
        if (photo == null) {
            return
        }

        val articleAttributes = articleAttributes() ?: return
        onGalleryPhotoView(navigationSource, action, articleAttributes, photo)
    }

    private fun sendGalleryPhotoViewEvent(action: String) {
        sendGalleryPhotoViewEvent(currentPhoto(), action)
    }

    private fun sendGalleryOpenEvent(action: String) {
        val articleAttributes = articleAttributes() ?: return
        // The open event reports the start photo, not the photo currently shown.
        val photo = initialPhoto() ?: return
        onGalleryOpen(navigationSource, action, articleAttributes, photo)
    }

    private fun sendGalleryCloseEvent() {
        val articleAttributes = articleAttributes() ?: return
        // The close event reports the page showing at the moment of dismissal.
        val photo = currentPhoto() ?: return
        onGalleryClose(navigationSource, "tap", articleAttributes, photo)
    }

    private fun setupSendingGalleryCloseEvent() {
        onFragmentDismissed { sendGalleryCloseEvent() }
    }

    // Runs the callback once, when this fragment has left the fragment manager
    private fun onFragmentDismissed(callback: () -> Unit) {
        // Without an activity no listener is registered, and no close event will be sent.
        val fragmentManager = activity?.supportFragmentManager ?: return
        fragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                // The listener runs on every back stack change but acts only once this fragment is
                // no longer in the manager's fragment list. It then removes itself, so the
                // callback runs once.
                if (!fragmentManager.fragments.contains(this@PhotoGalleryFragment)) {
                    callback()
                    fragmentManager.removeOnBackStackChangedListener(this)
                }
            }
        })
    }

    private fun articleAttributes(): Map<String, Any>? {
        // Returns null if the argument is missing or is not a String. Otherwise the JSON written
        // by newInstance is parsed with Jackson into a HashMap.
        return (arguments?.getSerializable(CONTAINER_ARTICLE_ATTRIBUTES) as? String)
                ?.let { ObjectMapper().readValue(it, HashMap::class.java) as? Map<String, Any> }
    }
}
