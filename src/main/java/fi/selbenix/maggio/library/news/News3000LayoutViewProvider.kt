/*
 * Turns the rows of positioned layout items emitted by the feed styling controller into Android
 * view trees for a news list, and maps taps back to articles. viewDidAppear subscribes to those
 * rows, stores them and reloads the list controller; the controller then calls this object, as its
 * delegate, for item frames, for views at given indices, for taps and for view release. Each item
 * view is built from the view pool by walking the display-item tree recursively, one pooled view
 * per node. Images are looked up in the in-memory cache and loaded with Picasso on the UI
 * executor, and a per-view cancel token stops stale loads. Banner rows also carry an ad view whose
 * height changes are reported back to the styling controller.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.os.Build
import android.text.Layout
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.children
import com.squareup.picasso.Picasso
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.extensions.isAlmostZero
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.EvaluationNamespaceArticleWrapper
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.LayoutPoint
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.PositionedItem
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.frame
import fi.selbenix.maggio.library.n3k.setFrame
import fi.selbenix.maggio.library.n3k.setOrigin
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * articleTapHandler's Boolean becomes the result of didSelectItem; when bannerAdViewProvider is
 * null, banner rows show only their styled background and no ad view.
 */
class News3000LayoutViewProvider(private val context: Context,
                             private val imageURLMaker: News3000ImageURLMaker,
                             private val feedStylingController: FeedStylingController,
                             private val listController: News3000ListController,
                             private val articleTapHandler: (NewsArticle) -> Boolean,
                             private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?) : News3000ListController.News3000ListControllerDelegate {

    /**
     * Passed as the scale to imageURLMaker.layoutUrl, so image URLs are built for the device's
     * display density.
     */
    private val screenScale = Helpers.getDisplayDpiScaleCeiled(context)

    /**
     * Outer list is rows and inner list is the items in each row, indexed by NewsListIndex.row and
     * .item; it stays empty until the first emission, so itemFrames returns an empty list until
     * then.
     */
    private var positionedItems: List<List<ListPositionedItem>> = listOf()
    private val viewPool: News3000ViewPool = News3000ViewPool(context)

    /**
     * Holds the positionedArticles subscription so viewDidDisappear can cancel it.
     */
    private val disposeBag = CompositeDisposable()

    private val picasso = PicassoHolder.picasso
    private val imageCache = ImageCache(PicassoHolder.cache, NetworkStateProvider(context))

    private val uiExecutor = ExecutorPool.uiExecutor

    /**
     * Every emission replaces all rows before reload, so the list controller always reads frames
     * and views from the same snapshot.
     */
    fun viewDidAppear() {
        feedStylingController.positionedArticles.subscribeBy {
            positionedItems = it
            listController.reload()
        }.disposeIn(disposeBag)
    }

    fun viewDidDisappear() {
        // Clearing cancels the current subscriptions but keeps the composite usable, so a
        // subscription from a second viewDidAppear stays active.
        disposeBag.clear()
    }

    /**
     * Frames of child items are relative to their parent, so the offset is accumulated on the way
     * down: a parent at list (10, 20) with a child frame at (5, 5) puts the child at (15, 25) in
     * list coordinates. A child result whose tap target wraps an article wins over this item's own
     * display item; otherwise this item's display item is returned even if it has no article.
     */
    private fun drillToTapTarget(item: PositionedItem,
                                 point: LayoutPoint,
                                 viewOriginInList: LayoutRect,
                                 level: Int): DisplayItem? {
        val frameInList = item.frame.moving(dx = viewOriginInList.origin.x,
                dy = viewOriginInList.origin.y)

        if (!frameInList.contains(point)) {
            return null
        }

        val candidates = item.children
                .mapNotNull { drillToTapTarget(it, point, frameInList, level + 1) }

        return candidates.firstOrNull { it.tapTarget is EvaluationNamespaceArticleWrapper }
                ?: item.displayItem
    }

    /**
     * Banner rows get an ad view attached on top of their styled background; every other row kind
     * is rendered by makeView alone.
     */
    override fun viewAt(index: NewsListIndex, newsViewController: News3000ListController): NewsItemView {
        Assertions.assertMainThread()

        return when (val item = positionedItems[index.row][index.item]) {
            is ListPositionedItem.BannerAd -> {
                makeBannerAdView(index = index, item = item)
            }
            else -> {
                makeView(item)
            }
        }
    }

    private fun makeView(item: ListPositionedItem): NewsItemView {
        val view = NewsItemView(context)

        showItem(item = item.positionedItem, view = view)

        return view
    }

    /**
     * The ad view comes from the provider and may already sit in another item view; Android lets a
     * view have only one parent, and addView throws if it already has one, so it is detached
     * first.
     */
    private fun makeBannerAdView(index: NewsListIndex,
                                 item: ListPositionedItem.BannerAd): NewsItemView {
        val bannerAd = item.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
        val view = NewsItemView(context)

        showItem(item = item.positionedItem, view = view)
        val bannerView = bannerAdViewProvider?.bannerViewForBanner(bannerAd)
        if (bannerView != null) {
            // need to make sure that we are not adding this to multiple views
            bannerView.parent?.let {
                (it as ViewGroup).removeView(bannerView)
            }
            // The listener reports pixels, while changeItemHeight takes dp as a Double, so the
            // value is converted before being passed on with this item's index.
            bannerView.heightChangeListener = { newHeightPx ->
                feedStylingController
                        .changeItemHeight(index, Helpers.convertPixelsToDp(context, newHeightPx.toFloat()).toDouble())
            }
            view.addView(bannerView)
        }

        return view
    }

    /**
     * The point is in list coordinates, and top-level frames are in list coordinates too, so they
     * are compared directly. Only the first item whose frame contains the point is examined; if
     * its tap target is not an article, the method returns false without checking later items.
     */
    override fun didSelectItem(point: LayoutPoint, newsViewController: News3000ListController): Boolean {
        Assertions.assertMainThread()

        val flattened = positionedItems.flatten()

        for (item in flattened) {
            if (!item.positionedItem.frame.contains(point)) continue

            val taken = drillToTapTarget(item.positionedItem, point, viewOriginInList = LayoutRect.zero, level = 0)
            val article = (taken?.tapTarget as? EvaluationNamespaceArticleWrapper)?.article
            // Only the first item containing the point is considered
            return articleTapHandler(article ?: return false)
        }
        return false
    }

    /**
     * Keeps the same row and item shape as positionedItems, so the controller's indices match
     * those used by viewAt.
     */
    override fun itemFrames(newsViewController: News3000ListController): List<List<LayoutRect>> {
        return positionedItems.map { l -> l.map { item -> item.positionedItem.frame } }
    }

    /**
     * Only the children go back to the pool; the NewsItemView itself is not pooled. A view that is
     * still attached is logged as an error but released anyway.
     */
    override fun releaseView(view: NewsItemView, newsViewController: News3000ListController) {
        if (view.parent != null) {
            Log.error("view hast to be detached from its parent before releasing it")
        }
        view.children.toList().forEach { viewPool.returnViewHierarchy(it) }
    }

    /**
     * The top-level display item must be Styling; any other kind calls error() and throws
     * IllegalStateException. The outer view takes the item's list frame, while the pooled subview
     * gets the same size at origin zero, so child frames, which are relative to their parent, can
     * be applied to it directly.
     */
    private fun showItem(item: PositionedItem,
                         view: NewsItemView) {
        // Colors are always resolved in light mode here, whatever the system theme.
        val colorMode = ColorMode.LIGHT

        when (val displayItem = item.displayItem) {
            is DisplayItem.Text,
            is DisplayItem.Image, // displayed as part of styling
            is DisplayItem.Rectangle,
            is DisplayItem.Spacer -> error("Unexpected top-level display item in $item")
            is DisplayItem.Styling -> {
                val subview = viewPool.dequeueView()
                view.addView(subview)
                view.frame = item.frame
                subview.frame = item.frame
                subview.setOrigin(LayoutPoint.zero)
                subview.setBackgroundColor(displayItem.backgroundColor.color(colorMode))

                showItems(item.children, subview, subview, colorMode)
            }
        }
    }

    /**
     * Each child's frame is set relative to the container it is added to; nested Styling items
     * recurse with their own card view as the new container, so coordinates stay parent-relative
     * at every level.
     */
    private fun showItems(items: List<PositionedItem>,
                          subview: FrameLayout,
                          subviewOrigin: FrameLayout,
                          colorMode: ColorMode) {
        items.forEach { item ->
            when (val displayItem = item.displayItem) {
                is DisplayItem.Text -> {
                    // The wrapper carries the item frame, and the inner label sits at origin zero
                    // within it, shrunk by the item's padding.
                    val label = viewPool.dequeueLabelWrapper()
                    subview.addView(label)
                    label.frame = item.frame
                    // Label frame relative to its wrapper
                    val labelFrame = LayoutRect(
                        x = 0.0,
                        y = 0.0,
                        width = item.frame.width,
                        height = item.frame.height
                    )

                    val lab = label.label

                    lab.setTextColor(displayItem.foregroundColor.color(colorMode))
                    lab.setTypeface(displayItem.fontDescriptor.typeface)
                    lab.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        displayItem.fontDescriptor.size.toFloat())

                    lab.setLineSpacing(0F, 1.0F)
                    lab.setLetterSpacing(0.0F)
                    lab.includeFontPadding = true
                    lab.maxLines = Int.MAX_VALUE

                    // These text layout properties exist only from API 23, 26 and 28 respectively,
                    // so each group is gated on its own version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        lab.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL
                        lab.textDirection = View.TEXT_DIRECTION_FIRST_STRONG_LTR
                        lab.breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        lab.justificationMode = Layout.JUSTIFICATION_MODE_NONE
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        lab.setFallbackLineSpacing(true)
                    }

                    lab.text = displayItem.spannableString
                    val effectiveLabelFrame = labelFrame.inset(displayItem.padding)
                    lab.frame = effectiveLabelFrame
                    label.frame = item.frame

                    label.setBackgroundColor(displayItem.backgroundColor.color(colorMode))
                }
                is DisplayItem.Image -> {
                    val imageView = viewPool.dequeueImageView()
                    // Pooled image views may still hold a previous drawable or a cancelled token;
                    // these checks only log that state and change nothing.
                    val cancelToken = imageView.cancelToken
                    when {
                        imageView.imageView.drawable != null -> {
                            Log.debug("Image in image view is not null")
                        }
                    }
                    when {
                        cancelToken.isCancelled -> {
                                Log.debug("Image loading has been cancelled for this image")
                        }
                    }
                    subview.addView(imageView)
                    imageView.frame = item.frame
                    imageView.setCardBackgroundColor(displayItem.backgroundColor.color(colorMode))
                    imageView.setElevation(0f)
                    when (displayItem.mode) {
                        ImageNode.Mode.FIT -> imageView.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                        ImageNode.Mode.FILL -> imageView.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                    when (displayItem.imageCrop) {
                        ImageNode.Crop.NONE -> imageView.setRadius(0f)
                        // A circle needs a corner radius of half the width in pixels, e.g. a 64 dp
                        // wide image gets a 32 dp radius converted to pixels.
                        ImageNode.Crop.CIRCLE -> imageView.setRadius((item.frame.width.dpToPixels() / 2.0).toFloat())
                    }

                    // When the pooled view's token is cancelled, any pending Picasso request for
                    // this ImageView is cancelled too, so an old image cannot land in a reused
                    // view.
                    cancelToken.whenCancelled {
                        picasso.success { it.cancelRequest(imageView.imageView) }
                    }

                    when (val imageContent = displayItem.content) {
                        is DisplayItem.Image.ImageContent.URL -> {
                            val imageUrl = imageURLMaker.layoutUrl(
                                image = displayItem,
                                scale = screenScale)

                            // The cache may hold the image under a URL whose parameters differ;
                            // the match, or the largest cached variant, is loaded at high
                            // priority. The callback hops to the UI executor and checks
                            // cancellation again before loading, and when nothing matches, nothing
                            // is loaded here.
                            imageCache.matchingOrLargestImageInMemoryCache(ignoringParametersUrl = imageUrl) { match ->
                                uiExecutor.execute {
                                    if (match != null) {
                                        picasso.success {
                                            if (!cancelToken.isCancelled) {
                                                it.load(match.toString())
                                                    .priority(Picasso.Priority.HIGH)
                                                    .into(imageView.imageView)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        is DisplayItem.Image.ImageContent.Image -> {
                            // Inline image content is set directly, with no network, cache or
                            // cancel handling.
                            imageView.imageView.setImageDrawable(imageContent.image)
                        }
                    }
                }
                is DisplayItem.Rectangle -> {
                    when (val background = displayItem.background) {
                        is DisplayItem.Rectangle.Background.Gradient -> {
                            // Gradient rectangles get a dedicated pooled view configured with the
                            // gradient's points, type, colors and stops.
                            val gradientView = viewPool.dequeueGradientView()
                            gradientView.setGradient(
                                startPoint = background.gradient.startPoint,
                                endPoint = background.gradient.endPoint,
                                type = background.gradient.type,
                                colors = background.gradient.colors,
                                locations = background.gradient.locations,
                                colorMode = colorMode)
                            subview.addView(gradientView)
                            gradientView.frame = item.frame
                        }
                        is DisplayItem.Rectangle.Background.Color -> {
                            // Solid rectangles reuse a plain pooled view that only has its
                            // background color set.
                            val colorView = viewPool.dequeueView()
                            colorView.setBackgroundColor(background.color.color(colorMode))
                            subview.addView(colorView)
                            colorView.frame = item.frame
                        }
                    }
                }
                is DisplayItem.Styling -> {
                    // Corner radius and shadow are always written, including the zero case,
                    // because pooled card views may keep values from their previous use.
                    val child = viewPool.dequeueStyleView()
                    child.frame = item.frame
                    child.setCardBackgroundColor(displayItem.backgroundColor.color(colorMode))
                    if (!displayItem.cornerRadius.isAlmostZero()) {
                        child.setRadius(displayItem.cornerRadius.dpToPixels().toFloat())
                    } else {
                        child.setRadius(0f)
                    }
                    val shadow = displayItem.shadow
                    if (shadow != null) {
                        child.setElevation(shadow.radius.dpToPixels().toFloat())
                    } else {
                        child.setElevation(0f)
                    }
                    subview.addView(child)
                    showItems(item.children, child, subviewOrigin, colorMode)
                }
                is DisplayItem.Spacer -> {}
            }
        }
    }

}
