/*
 * Turns a news feed into RecyclerView rows. setContentWithResponse asks the layouter to flatten
 * the feed into typed list items. getItemViewType maps each item to a ViewType ordinal,
 * onCreateViewHolder inflates and pre-pads a layout for that ordinal, and onBindViewHolder fills
 * the row in. Article rows pick a cell style from the style factory using the parent's width in
 * dp, the article's layout style and whether it has an image, then set texts, spans, visibility,
 * image loading, no-access indicators and top spacing. Ad rows host views from the banner
 * provider, and those views are removed again on recycle. Every window attach or recycle emits on
 * visibleViewsChanged.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.graphics.ColorUtils
import androidx.percentlayout.widget.PercentRelativeLayout
import androidx.recyclerview.widget.RecyclerView
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.LineHeightMode
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.layouts.NewsListColumnLayouter
import fi.selbenix.maggio.library.news.layouts.isFullWidthCellViewType
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.maggio.library.news.styles.NewsListCellStyle
import fi.selbenix.maggio.library.news.styles.NewsListCellStyleFactory
import fi.selbenix.maggio.library.ui.view.styles.CustomTypefaceSpan
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * Holds the current feed and its flattened listItems; all position-based lookups index into
 * listItems, so it must stay in step with the last notifyDataSetChanged.
 */
class NewsListAdapter(
    private val context: Context,
    private val cellStyleFactory: NewsListCellStyleFactory,
    private val onClickListener: (newsArticle: NewsArticle) -> Unit,
    private val layouter: NewsListColumnLayouter,
    private val newsFeedFrontImageLoaderFactory: NewsFeedFrontImageLoaderFactory,
    private val frontSectionBannerAdViewProvider: FrontSectionBannerAdViewProvider?,

    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Emits Unit whenever a row is attached to the window or recycled. It carries no payload, so
     * subscribers must query the list or RecyclerView themselves to learn what is visible.
     */
    private val visibleViewsChangedPublisher = PublishSubject.create<Unit>()
    val visibleViewsChanged: Observable<Unit>
        get() = visibleViewsChangedPublisher

    private val layoutInflater = LayoutInflater.from(context)
    /**
     * The 24-hour preference is read once, when the adapter is built, so later changes to the
     * system setting are not picked up by this instance.
     */
    private val articleDateFormatter = NewsArticleDateFormatter(
        DateFormatter(
            DateFormat.is24HourFormat(context)
        )
    )
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    /**
     * Set in onAttachedToRecyclerView and used by cellStyle as a width source when a row being
     * bound has no parent yet.
     */
    private var attachedRecyclerView: RecyclerView? = null

    var newsFeed: NewsFeed? = null
        private set
    /**
     * Built by the layouter from newsFeed. Each entry's item must have the runtime type its
     * ListItemType implies, because the bind methods cast it: a String for header rows and a
     * NewsArticle for ARTICLE rows. AD rows are cast with as?, so a mismatch there is tolerated.
     */
    var listItems: List<NewsListItem>? = null
        private set

    enum class ListItemType {
        FEED_TITLE_HEADER, SECTION_HEADER, SMALL_LIST_ITEMS_HEADER, ARTICLE, VISUAL_GROUP_ROW_BREAKER, AD,
    }

    /**
     * Pairs a row kind with its payload. The payload is untyped, so type agreement between type
     * and item is kept only by the layouter that creates the list.
     */
    class NewsListItem(val type: ListItemType, val item: Any)

    /**
     * Each constant's ordinal is the int view type handed to RecyclerView, and onCreateViewHolder
     * maps the int back by ordinal. Both sides use the same enum, so reordering constants changes
     * the numbers but keeps them consistent within a run.
     */
    enum class ViewType {
        FEED_TITLE_HEADER, SECTION_HEADER, BIG_TEXT_ONLY, TOP_IMAGE, TOP_IMAGE_REDUCED_WIDTH, TOP_IMAGE_OVERLAY,
        SMALL_TOP_IMAGE, SMALL_LEFT_RIGHT_IMAGE, SMALL_LIST, BIG_RIGHT_HALF_IMAGE, RIGHT_IMAGE_OVERLAY,
        SMALL_ITEMS_LIST_HEADER, VISUAL_GROUP_ROW_BREAKER, FULL_WIDTH_TEXT, AD,
    }

    /**
     * Width bands in dp, derived from a parent view's measured width by viewFormat. A parent that
     * has not been measured yet reports 0 and therefore falls into COMPACT.
     */
    enum class ViewFormat {
        COMPACT, // <= 500
        REGULAR, // > 500 and <= 900
        SUPERWIDE, // > 900
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setContentWithResponse(newsFeed: NewsFeed?) {
        // Skips the rebuild only when a non-null feed equal to the current one (by NewsFeed's
        // equals) is passed again. Passing null while the feed is already null still rebuilds and
        // notifies.
        if (this.newsFeed == null || this.newsFeed != newsFeed) {
            this.newsFeed = newsFeed
            // Ads are handed to the provider before the list is rebuilt and notified, so that
            // provider already holds them when ad rows start binding.
            frontSectionBannerAdViewProvider?.preloadAds(newsFeed?.bannerAds?.toList() ?: emptyList())
            // The whole list is replaced, and notifyDataSetChanged then forces every row to
            // rebind. The lint suppression above is for that full refresh.
            listItems = layouter.createListItems(this.newsFeed?.items?.toList(), this.newsFeed?.title)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return listItems?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // Out-of-range positions yield -1. No ViewType has that ordinal, so onCreateViewHolder
        // would throw if it were ever given -1.
        if (position < 0 || listItems == null || position >= listItems!!.size) {
            return -1
        }

        val listItem = listItems!![position]

        val viewType = when (listItem.type) {
            ListItemType.FEED_TITLE_HEADER -> ViewType.FEED_TITLE_HEADER
            ListItemType.SECTION_HEADER -> ViewType.SECTION_HEADER
            ListItemType.SMALL_LIST_ITEMS_HEADER -> ViewType.SMALL_ITEMS_LIST_HEADER
            // Articles do not have a fixed type: the layouter chooses among the article view types
            // per article. bindNewsGridArticleItemViewHolder asks it again, so both calls must
            // agree for the same article.
            ListItemType.ARTICLE -> {
                val article = listItem.item as NewsArticle
                layouter.getViewTypeForArticle(article)
            }
            ListItemType.VISUAL_GROUP_ROW_BREAKER -> ViewType.VISUAL_GROUP_ROW_BREAKER
            ListItemType.AD -> ViewType.AD
        }

        return viewType.ordinal
    }

    /**
     * Ids are plain positions, so they identify a slot rather than an article and change when
     * items shift.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Shared by the feed title, section header and small-list header rows. Only the title text is
     * bound; styling is applied once at creation.
     */
    class NewsGridHeaderItemViewHolder(
        itemView: View, val sectionTitle: TextView,
    ) : RecyclerView.ViewHolder(itemView)

    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The FrameLayout is both the row view and the parent into which the ad view is added on bind.
     */
    class BannerAdViewHolder(val adContainerView: FrameLayout) : RecyclerView.ViewHolder(adContainerView)

    /**
     * Views that a given layout lacks are null, since findViewById returns null for missing ids.
     * Only kicker, title and date must exist in every article layout. statusLabelStyle is fixed
     * when the holder is created, from the width at that time.
     */
    class NewsGridArticleItemViewHolder(
        itemView: View,
        val imageView: ImageView?,
        val kickerView: TextView,
        val kickerContainer: View?,
        val titleView: TextView,
        val dateView: TextView,
        val dateViewWideNoAccess: TextView?,
        val summaryView: TextView?,
        val textContainer: View?,
        val visualBackground: View?,
        val statusLabelBackground: View?,
        val statusLabelView: TextView?,
        val statusLabelOnlyTextView: TextView?,
        val bylineTextView: TextView?,
        val noAccessIndicatorImageView: ImageView?,
        val noAccessIndicatorWideImageView: ImageView?,
        val imageLoader: NewsFeedFrontImageLoader?,
        val topSpacing: FrameLayout?,
        val statusLabelStyle: TextViewStyle,
    ) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        /**
         * Maps the int back to a ViewType by ordinal. Any value that is not an ordinal, including
         * -1 from getItemViewType, ends in an IllegalStateException.
         */
        val type = ViewType.values().find { it.ordinal == viewType }
            ?: throw IllegalStateException("ViewType not supported")

        return when (type) {
            ViewType.FEED_TITLE_HEADER -> {
                createFeedHeaderViewHolder(parent)
            }
            ViewType.SECTION_HEADER -> {
                createHeaderViewHolder(parent)
            }
            ViewType.BIG_TEXT_ONLY -> {
                createViewHolderFromLayout(R.layout.m_list_item_news_big_text_only, parent)
            }
            // Both top-image variants share one layout and differ only in where the horizontal
            // padding goes.
            ViewType.TOP_IMAGE, ViewType.TOP_IMAGE_REDUCED_WIDTH -> {
                createViewHolderFromLayout(R.layout.m_list_item_news_big_image_top, parent).apply {
                    val marginSize = layouter.horizontalPadding()
                    // Compares the raw int with the ordinal, because type has already merged both
                    // variants into this branch.
                    if (viewType == ViewType.TOP_IMAGE_REDUCED_WIDTH.ordinal) {
                        // For reduced width items, instead of adding margins to the children containers, we choose to add padding around the parent view
                        itemView.let { it.setPadding(marginSize, it.paddingTop, marginSize, it.paddingBottom) }
                    } else {
                        (textContainer?.layoutParams as PercentRelativeLayout.LayoutParams?)?.let {
                            // This requires the text container's layout params to be
                            // PercentRelativeLayout params. The cast throws otherwise, and the
                            // margins are written back so the new values take effect.
                            it.setMargins(marginSize, it.topMargin, marginSize, it.bottomMargin)
                            textContainer?.layoutParams = it
                        }
                    }
                }
            }
            ViewType.TOP_IMAGE_OVERLAY -> {
                createViewHolderFromLayout(R.layout.m_list_item_news_image_top_overlay, parent).apply {
                    val marginSize = layouter.horizontalPadding()
                    // Only bottom padding is added, so the overlay image stays edge to edge
                    // horizontally while rows below are spaced by the layouter's horizontal
                    // padding.
                    itemView.setPadding(0, 0, 0, marginSize)
                }
            }
            ViewType.SMALL_TOP_IMAGE -> {
                createViewHolderFromLayout(R.layout.m_list_item_news_image_top, parent).apply {
                    // Small top-image cells pad only their text container, using the layouter's
                    // inner spacing for small items, and keep the image full width.
                    val singleItemSpacing = layouter.getInnerPaddingForSmallItems()
                    textContainer?.let {
                        it.setPadding(singleItemSpacing, textContainer.paddingTop, singleItemSpacing, textContainer.paddingBottom)
                    }
                }
            }
            ViewType.SMALL_LEFT_RIGHT_IMAGE -> {
                createViewHolderFromLayout(R.layout.m_list_item_news_image_left_right, parent)
            }
            ViewType.SMALL_LIST -> {
                createViewHolderFromLayout(R.layout.m_list_item_news_small_list, parent)
            }
            ViewType.BIG_RIGHT_HALF_IMAGE -> {
                createViewHolderFromLayout(R.layout.m_list_item_news_big_right_image, parent)
            }
            ViewType.RIGHT_IMAGE_OVERLAY -> {
                createViewHolderFromLayout(R.layout.m_list_item_news_image_right_overlay, parent)
            }
            ViewType.SMALL_ITEMS_LIST_HEADER -> {
                createSmallItemsListHeaderViewHolder(parent).apply {
                    val marginSize = layouter.horizontalPadding()
                    itemView.setPadding(marginSize, 0, marginSize, 0)
                }
            }
            ViewType.VISUAL_GROUP_ROW_BREAKER -> {
                // Row breakers are plain Views with no content; they are matched to
                // EmptyViewHolder, which onBindViewHolder leaves unbound.
                val emptyView = View(context)
                EmptyViewHolder(emptyView)
            }
            ViewType.FULL_WIDTH_TEXT -> {
                createViewHolderFromLayout(R.layout.m_list_item_news_full_width_text, parent).apply {
                    val marginSize = layouter.horizontalPadding()
                    textContainer?.let {
                        it.setPadding(marginSize, it.paddingTop, marginSize, it.paddingBottom)
                    }
                }
            }
            ViewType.AD -> {
                /**
                 * Create container for ad content with parent layout params
                 */
                val adContainer = FrameLayout(context).apply {
                    // Full width and content height, so the row takes whatever height the ad view
                    // added on bind needs.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                BannerAdViewHolder(adContainer)
            }
        }
    }

    private fun createFeedHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        // The parent's measured width in pixels is converted to dp to choose compact or regular
        // header styling. An unmeasured or null parent gives 0, which selects compact.
        val width = Helpers.convertPixelsToDp(context, (parent?.measuredWidth ?: 0).toFloat())
        val view = layoutInflater.inflate(R.layout.m_list_item_news_feed_title_header, parent, false)
        // Styling is applied here, at creation, not on bind. A holder reused after the
        // RecyclerView changes width keeps its original style.
        configureFeedHeaderViewStyle(view, width)
        val sectionTitle = view.findViewById<TextView>(R.id.m_news_list_feed_header_title)
        return NewsGridHeaderItemViewHolder(view, sectionTitle)
    }

    private fun createHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val width = Helpers.convertPixelsToDp(context, (parent?.measuredWidth ?: 0).toFloat())
        val view = layoutInflater.inflate(R.layout.m_list_item_news_header, parent, false)
        configureHeaderViewStyle(view, width)
        val sectionTitle = view.findViewById<TextView>(R.id.m_news_list_header_title)
        return NewsGridHeaderItemViewHolder(view, sectionTitle)
    }

    private fun createSmallItemsListHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val width = Helpers.convertPixelsToDp(context, (parent?.measuredWidth ?: 0).toFloat())
        val view = layoutInflater.inflate(R.layout.m_list_item_news_small_list_header, parent, false)
        configureSmallItemsListHeaderViewStyle(view, width)
        val sectionTitle = view.findViewById<TextView>(R.id.m_list_group_title)
        return NewsGridHeaderItemViewHolder(view, sectionTitle)
    }

    /**
     * Collects every view id the article layouts may contain. Ids missing from the inflated layout
     * stay null, and the bind code skips them through safe calls.
     */
    private fun createViewHolderFromLayout(@LayoutRes layout: Int, parentView: ViewGroup?): NewsGridArticleItemViewHolder {
        val width = Helpers.convertPixelsToDp(context, (parentView?.measuredWidth ?: 0).toFloat())
        val view = layoutInflater.inflate(layout, parentView, false)

        val imageView = view.findViewById<ImageView>(R.id.m_news_image)
        val kickerView = view.findViewById<TextView>(R.id.m_news_kicker)
        val kickerContainer = view.findViewById<View>(R.id.m_news_kicker_container)
        val titleView = view.findViewById<TextView>(R.id.m_news_title)
        val dateView = view.findViewById<TextView>(R.id.m_news_date)
        val dateViewWideNoAccess = view.findViewById<TextView>(R.id.m_news_date_wide_no_access)
        val summaryView = view.findViewById<TextView>(R.id.m_news_summary)
        val textContainer = view.findViewById<View>(R.id.m_news_text_container)
        val visualBackground = view.findViewById<View>(R.id.m_news_visual_background)
        val statusLabelonTextBackground = view.findViewById<View>(R.id.m_news_status_label_container)
        val statusLabelOnTextView = view.findViewById<TextView>(R.id.m_news_status_label)
        val statusLabelOnlyTextView = view.findViewById<TextView>(R.id.m_news_text_status_label)
        val bylineTextView = view.findViewById<TextView>(R.id.m_news_byline)
        val noAccessIndicatorImageView = view.findViewById<ImageView>(R.id.m_news_no_access_indicator)
        val noAccessIndicatorWideImageView = view.findViewById<ImageView>(R.id.m_news_no_access_indicator_wide)

        // A loader exists only for layouts that contain m_news_image. Placeholder checks and image
        // loading on bind depend on this being non-null.
        val frontImageLoader = imageView?.let { newsFeedFrontImageLoaderFactory.loader(it) }
        val topSpacing = view.findViewById<FrameLayout>(R.id.m_news_top_spacing)

        // The style for status labels embedded in titles is taken from the small-group-item styles
        // of the width band at creation time. Example: a parent of 1080 px at density 3 is 360 dp,
        // which is COMPACT, so the compact small-group style is used.
        val statusLabelStyle = when (viewFormat(width)) {
            ViewFormat.COMPACT -> cellStyleFactory.smallGroupItemCompactCellStyle.statusLabelStyle
            ViewFormat.REGULAR -> cellStyleFactory.smallGroupItemRegularCellStyle.statusLabelStyle
            ViewFormat.SUPERWIDE -> cellStyleFactory.smallGroupItemSuperwideCellStyle.statusLabelStyle
        }

        return NewsGridArticleItemViewHolder(
            view,
            imageView,
            kickerView,
            kickerContainer,
            titleView,
            dateView,
            dateViewWideNoAccess,
            summaryView,
            textContainer,
            visualBackground,
            statusLabelonTextBackground,
            statusLabelOnTextView,
            statusLabelOnlyTextView,
            bylineTextView,
            noAccessIndicatorImageView,
            noAccessIndicatorWideImageView,
            frontImageLoader,
            topSpacing,
            statusLabelStyle,
        )
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        // Matches the exact runtime class rather than using is checks, so a subclass of any holder
        // would land in the else branch and only be logged.
        when (viewHolder::class) {
            NewsGridHeaderItemViewHolder::class -> {
                bindNewsGridHeaderItemViewHolder(viewHolder as NewsGridHeaderItemViewHolder, position)
            }
            BannerAdViewHolder::class -> {
                val bannerHolder = viewHolder as BannerAdViewHolder
                bindBannerAdViewHolder(bannerHolder, position)
            }
            NewsGridArticleItemViewHolder::class -> {
                bindNewsGridArticleItemViewHolder(viewHolder as NewsGridArticleItemViewHolder, position)
            }
            EmptyViewHolder::class -> {}
            else -> {
                Log.error("Unsupported view holder type")
            }
        }
    }

    private fun bindNewsGridHeaderItemViewHolder(holder: NewsGridHeaderItemViewHolder, position: Int) {
        val item = listItems?.get(position)
        // The header payload is cast to String without a check, so a missing item or any other
        // payload type throws here.
        val title = item?.item as String
        holder.sectionTitle.text = title
    }

    private fun bindBannerAdViewHolder(holder: BannerAdViewHolder, position: Int) {
        // Bind ad to the holder
        val item = listItems?.get(position)
        // A soft cast, so a non-ad payload leaves the container empty instead of throwing.
        val ad = item?.item as? NewsBannerAd
        ad?.let {
            val adView = frontSectionBannerAdViewProvider?.bannerViewForBanner(ad)
            adView?.let {
                // The provider's view is added on every bind. onViewRecycled clears the container,
                // so a rebound container does not stack several ads.
                holder.adContainerView.addView(adView)
            }
        }
        // For the ad in the second position add top padding
        val isAdOnTheSecondPosition = position == 1
        // Only the top padding changes; the other three sides are passed back unchanged. Position
        // 1 gets the default cell top spacing and every other position gets 0, which also resets a
        // recycled container that was used at position 1.
        holder.adContainerView.setPadding(
            holder.adContainerView.paddingLeft,
            if (isAdOnTheSecondPosition) {
                context.resources.getDimensionPixelSize(R.dimen.m_news_default_cell_top_spacing)
            } else {
                0
            },
            holder.adContainerView.paddingRight,
            holder.adContainerView.paddingBottom
        )
    }

    @SuppressLint("DefaultLocale")
    private fun bindNewsGridArticleItemViewHolder(holder: NewsGridArticleItemViewHolder, position: Int) {
        // Guards against binding after the list was replaced or emptied, which leaves the row as
        // it was.
        if (listItems == null || position >= listItems!!.size) {
            return
        }

        val article = listItems!![position].item as NewsArticle
        // Recomputed rather than read from the holder, so this branch depends on the layouter
        // returning the same type that getItemViewType did.
        val type = layouter.getViewTypeForArticle(article)
        // True only when kicker, title and summary are all empty and there is no date. The text
        // container is then hidden so the image alone fills the cell.
        val onlyImageHeadline = onlyImageHeadline(article)

        if (onlyImageHeadline) {
            holder.textContainer?.visibility = View.GONE
        } else {
            holder.textContainer?.visibility = View.VISIBLE
        }

        // The listener is replaced on every bind and captures this article, so a recycled row
        // always reports the article it currently shows.
        holder.itemView.setOnClickListener {
            onClickListener(article)
        }

        // A placeholder counts only when the layouter allows one for this article and the holder's
        // loader reports one is available. A holder without an image view has no loader and never
        // gets one.
        val articleHavePlaceholder = layouter.articleIsSuitableForPlaceholderImage(article) && (holder.imageLoader?.placeholderIsAvailable() ?: false)
        val articleHaveImageOrPlaceholder = article.listImageUrl != null || articleHavePlaceholder

        // For left/right small items, zero width and height with an aspect ratio let the percent
        // layout derive the image size. Example: a 600 by 400 image gives 1.5. With either
        // dimension missing or zero, the fallback is 1.48.
        if (articleHaveImageOrPlaceholder && type == ViewType.SMALL_LEFT_RIGHT_IMAGE) {
            val params = holder.imageView?.layoutParams as? PercentRelativeLayout.LayoutParams?
            params?.apply {
                height = 0
                width = 0
                if (article.imageHeight > 0 && article.imageWidth > 0) {
                    percentLayoutInfo.aspectRatio = article.imageWidth.toFloat() / article.imageHeight
                } else {
                    percentLayoutInfo.aspectRatio = 1.48f
                }
            }
        }

        // we need to find suitable cellStyle(width) for itemView
        val style = cellStyle(holder.itemView.parent as? View ?: attachedRecyclerView, article, articleHaveImageOrPlaceholder)

        // Used only for the translucent label background on image cells below.
        val statusLabelColor = article.statusLabelColor()

        // Checks the list image URL, not the placeholder, so an article shown with a placeholder
        // still counts as having no image here.
        val statusLabelInsteadOfKicker = article.statusLabel.isNullOrEmpty().not() && article.listImageUrl.isNullOrEmpty()
        // For big cells this flag hides the kicker and the image overlay label, and the label
        // appears in the text-only status view instead.
        val bigArticleWithIconStatusLabel = article.listLayoutStyleType == NewsListCellLayoutStyle.BIG && statusLabelInsteadOfKicker
        // Small cells without any image or placeholder also show their label in the text-only
        // status view.
        val smallArticleWithStatusOnlyLabel = article.listLayoutStyleType == NewsListCellLayoutStyle.SMALL && !articleHaveImageOrPlaceholder && article.statusLabel.isNullOrEmpty().not()

        if (bigArticleWithIconStatusLabel || smallArticleWithStatusOnlyLabel) {
            holder.statusLabelOnlyTextView?.visibility = View.VISIBLE
            holder.statusLabelOnlyTextView?.text = article.statusLabel
        } else {
            holder.statusLabelOnlyTextView?.visibility = View.GONE
        }

        if (article.statusLabel.isNullOrEmpty().not() && articleHaveImageOrPlaceholder && !bigArticleWithIconStatusLabel) {
            holder.statusLabelBackground?.visibility = View.VISIBLE
            // An alpha of 230 out of 255 leaves the label background about 90 percent opaque over
            // the image.
            holder.statusLabelBackground?.setBackgroundColor(ColorUtils.setAlphaComponent(statusLabelColor, 230))
            holder.statusLabelView?.let {
                it.text = article.statusLabel
            }
        } else {
            holder.statusLabelBackground?.visibility = View.GONE
        }

        // The loader is invalidated first on every bind, before this row's image is loaded or
        // hidden. A row that loses its image view never gets a load call.
        holder.imageView?.let {
            holder.imageLoader?.invalidate()

            if (articleHaveImageOrPlaceholder) {
                it.visibility = View.VISIBLE
                it.scaleType = ImageView.ScaleType.CENTER_CROP

                // A real URL wins over the placeholder. The placeholder is loaded only when
                // articleHavePlaceholder made this branch reachable without a URL.
                if (article.listImageUrl != null) {
                    holder.imageLoader?.loadArticleFrontImage(article)
                } else {
                    holder.imageLoader?.loadPlaceholder()
                }
            } else {
                it.visibility = View.GONE
            }
        }

        // The kicker and its container are hidden together when the kicker is empty or when a big
        // cell shows its status label in place of the kicker.
        if (article.kicker.isNullOrEmpty().not() && !bigArticleWithIconStatusLabel) {
            holder.kickerView.visibility = View.VISIBLE
            holder.kickerView.text = article.kicker
            holder.kickerContainer?.visibility = View.VISIBLE
        } else {
            holder.kickerView.visibility = View.GONE
            holder.kickerContainer?.visibility = View.GONE
        }

        if (article.title.isNullOrEmpty().not()) {
            // Full-width text cells draw the title in white; every other type takes the color from
            // the chosen cell style.
            val titleTextColor = when (type) {
                ViewType.FULL_WIDTH_TEXT -> Color.WHITE
                else -> style.titleStyle.color
            }
            when (type) {
                // These three types put the status label inline before the title, as one
                // spannable. The label gets its own typeface, size and color, followed by a space,
                // and then the colored title.
                ViewType.SMALL_LEFT_RIGHT_IMAGE, ViewType.SMALL_LIST, ViewType.FULL_WIDTH_TEXT -> {
                    val wrapperSpannable = SpannableStringBuilder()
                    if (article.statusLabel.isNullOrEmpty().not()) {
                        // Computed from the article, with the title color from the style passed in
                        // as a fallback input.
                        val nonTransparentStatusLabelColor = article.nonTransparentStatusLabelColor(style.titleStyle.color)
                        val statusLabelSpannable = SpannableString(article.statusLabel)
                        statusLabelSpannable.setSpan(
                            CustomTypefaceSpan(holder.statusLabelStyle.typeface),
                            0,
                            statusLabelSpannable.length,
                            0
                        )
                        // The span size is in pixels, obtained by passing the status label style's
                        // textSizeSP through convertDpToPixels.
                        statusLabelSpannable.setSpan(
                            AbsoluteSizeSpan(
                                Helpers.convertDpToPixels(
                                    context,
                                    holder.statusLabelStyle.textSizeSP
                                ).toInt()
                            ),
                            0,
                            statusLabelSpannable.length,
                            0
                        )
                        statusLabelSpannable.setSpan(
                            ForegroundColorSpan(nonTransparentStatusLabelColor),
                            0,
                            statusLabelSpannable.length,
                            0
                        )
                        wrapperSpannable.append(statusLabelSpannable)
                        wrapperSpannable.append(" ")
                    }

                    // The title color is set as a span, so it stays in place when
                    // configureArticleViewStyle later sets the view's text color.
                    val spannable = SpannableString(article.title)
                    spannable.setSpan(
                        ForegroundColorSpan(titleTextColor),
                        0,
                        spannable.length,
                        0,
                    )
                    wrapperSpannable.append(spannable)

                    holder.titleView.let {
                        it.visibility = View.VISIBLE
                        it.setText(wrapperSpannable, TextView.BufferType.SPANNABLE)
                    }
                }
                else -> {
                    holder.titleView.text = article.title
                }
            }
            holder.titleView.visibility = View.VISIBLE
        } else {
            holder.titleView.visibility = View.GONE
        }

        if (article.date != null) {
            holder.dateView.visibility = View.VISIBLE
            holder.dateViewWideNoAccess?.visibility = View.VISIBLE
            // The same formatted string goes to both date views.
            // adjustDatePositionForWideNoAccessIndicator later decides which of the two remains
            // visible.
            val formattedDate = articleDateFormatter.formatDate(article)
            holder.dateView.text = formattedDate
            holder.dateViewWideNoAccess?.text = formattedDate
        } else {
            holder.dateView.visibility = View.GONE
            holder.dateViewWideNoAccess?.visibility = View.GONE
        }

        // Applied after the texts are set. It restyles kicker, title, date, summary and byline,
        // and overrides colors for full-width and overlay types.
        configureArticleViewStyle(holder, article, style, type.ordinal)
        val layoutStyle = article.listLayoutStyleType
        setTopMargin(holder, style, layoutStyle, type, position)

        val isTypeOverlay = type == ViewType.RIGHT_IMAGE_OVERLAY || type == ViewType.TOP_IMAGE_OVERLAY
        val hasNoAccess = article.meteredPaywallAccess == NewsArticle.MeteredPaywallAccess.NO_ACCESS
        val hasNoAccessAsset = style.noAccessItemAsset != null

        // The indicator is shown only for articles without metered access whose style names an
        // asset. If no asset pack is loaded, this block changes nothing.
        if (hasNoAccess && hasNoAccessAsset) {
            val assetPack = AssetPackHolder.assetPack
            if (assetPack != null) {
                val noAccessIndicatorAsset = style.noAccessItemAsset!!
                // The drawable arrives through a callback, so indicator visibility, sizing and
                // date placement for this case are all set inside it.
                assetPack.getDrawable(noAccessIndicatorAsset) { drawable ->
                    if (drawable == null) {
                        holder.noAccessIndicatorImageView?.visibility = View.GONE
                        holder.noAccessIndicatorWideImageView?.visibility = View.GONE
                        adjustDatePositionForWideNoAccessIndicator(article.date != null, holder, isTypeOverlay, false)
                    } else {
                        // A drawable wider than 1.2 times its height counts as wide. Example: 48
                        // by 24 gives 2.0, which is wide; 24 by 24 gives 1.0, which is not.
                        val isWide = (drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat() > 1.2f)
                        if (isWide) {
                            val imageView = holder.noAccessIndicatorWideImageView
                            val params = imageView?.layoutParams
                            // The wide indicator's height is 85 percent of the kicker text size,
                            // converted to pixels. Example: size 14 gives 11.9 dp, which is 23 px
                            // at density 2.
                            val height = Helpers.convertDpToPixels(
                                context,
                                style.kickerStyle.textSizeSP * 0.85f,
                            ).toInt()
                            params?.height = height
                            // The width is height times the ratio of the intrinsic sizes, computed
                            // with Int division. Example: 48 by 24 gives 2, so a 23 px height
                            // gives a 46 px width.
                            params?.width = height * (drawable.intrinsicWidth / drawable.intrinsicHeight)
                            holder.noAccessIndicatorWideImageView?.setImageDrawable(drawable)
                            holder.noAccessIndicatorWideImageView?.visibility = View.VISIBLE
                            holder.noAccessIndicatorImageView?.visibility = View.GONE
                        } else {
                            val params = holder.noAccessIndicatorImageView?.layoutParams
                            // The square indicator is 1.15 times the kicker size in pixels.
                            // Example: 14 at density 2 gives 28 px, and 28 times 1.15 is 32.2,
                            // truncated to 32 px.
                            val width = (Helpers.convertDpToPixels(context, style.kickerStyle.textSizeSP) * 1.15f).toInt()
                            params?.height = width
                            params?.width = width
                            holder.noAccessIndicatorImageView?.setImageDrawable(drawable)
                            holder.noAccessIndicatorImageView?.visibility = View.VISIBLE
                            holder.noAccessIndicatorWideImageView?.visibility = View.GONE
                        }
                        // This runs only after the drawable is known, because the wide or square
                        // choice decides which date view an overlay cell uses.
                        adjustDatePositionForWideNoAccessIndicator(article.date != null, holder, isTypeOverlay, isWide)
                    }
                }
            }
        } else {
            holder.noAccessIndicatorImageView?.visibility = View.GONE
            holder.noAccessIndicatorWideImageView?.visibility = View.GONE
            adjustDatePositionForWideNoAccessIndicator(article.date != null, holder, isTypeOverlay, false)
        }

        holder.summaryView?.let {
            // Overlay cells never show the summary, even when the article has one.
            if (article.headlineSummary.isNullOrEmpty().not() && type != ViewType.TOP_IMAGE_OVERLAY && type != ViewType.RIGHT_IMAGE_OVERLAY) {
                it.visibility = View.VISIBLE
                it.text = article.headlineSummary
            } else {
                it.visibility = View.GONE
            }
        }

        // When the byline is null, the run branch hides the byline view. If the byline exists but
        // the layout has no byline view, the let returns null and run is a no-op.
        article.byline?.let {
            holder.bylineTextView?.let { bylineTextView ->
                bylineTextView.visibility = View.VISIBLE
                bylineTextView.text = article.byline
            }
        } ?: run {
            holder.bylineTextView?.visibility = View.GONE
        }

        adjustLayoutOrientation(article, holder, type)
        adjustBackgroundColor(article, style, holder, type)
    }

    /**
     * Sets the height of the top spacer frame. The first row can use the style's custom padding in
     * dp. Otherwise SMALL cells use the vertical list spacing, SMALL_GROUP_ITEM cells use 0, and
     * other cells use the default cell spacing. Later rows use 0 for both small styles and the
     * default spacing for the rest.
     */
    private fun setTopMargin(
        holder: NewsGridArticleItemViewHolder,
        style: NewsListCellStyle,
        layoutStyle: NewsListCellLayoutStyle,
        type: ViewType,
        position: Int,
    ) {
        if (isFirstRow(position, type)) {
            if (style.needsToUseCustomTopPaddingOnFirstRow) {
                // params is edited in place and assigned back, so the spacer picks up the new
                // height.
                var params = holder.topSpacing?.layoutParams
                params?.height = Helpers.convertDpToPixels(context, style.firstRowPaddingTop.toFloat()).toInt()
                holder.topSpacing?.layoutParams = params
            } else {
                var params: ViewGroup.LayoutParams? = holder.topSpacing?.layoutParams
                if (layoutStyle == NewsListCellLayoutStyle.SMALL) {
                    params?.height = context.resources.getDimensionPixelSize(R.dimen.m_list_news_vertical_spacing)
                } else if (layoutStyle != NewsListCellLayoutStyle.SMALL_GROUP_ITEM) {
                    params?.height = context.resources.getDimensionPixelSize(R.dimen.m_news_default_cell_top_spacing)
                } else {
                    params?.height = 0
                }
                holder.topSpacing?.layoutParams = params
            }
        } else {
            var params = holder.topSpacing?.layoutParams
            if (layoutStyle == NewsListCellLayoutStyle.SMALL || layoutStyle == NewsListCellLayoutStyle.SMALL_GROUP_ITEM) {
                params?.height = 0
            } else {
                params?.height = context.resources.getDimensionPixelSize(R.dimen.m_news_default_cell_top_spacing)
            }
            holder.topSpacing?.layoutParams = params
        }
    }

    /**
     * Full-width types count as first only at position 1. For the others, positions up to
     * spanCount count. Example: with spanCount 2, position 2 gives 1/2 = 0.5, so it is first;
     * position 3 gives 2/2 = 1, so it is not. Position 0 also passes the division test.
     */
    private fun isFirstRow(position: Int, type: ViewType): Boolean {
        return if (isFullWidthCellViewType(type)) {
            position == 1
        } else {
            (position - 1).toFloat() / layouter.spanCount < 1
        }
    }

    /**
     * Compares ints with ordinals because the caller passes type.ordinal. Small-list rows have
     * their own styling and return early.
     */
    private fun configureArticleViewStyle(holder: NewsGridArticleItemViewHolder, article: NewsArticle, cellStyle: NewsListCellStyle, viewType: Int) {
        val smallListViewType = ViewType.SMALL_LIST.ordinal
        val fullWidthTextItemViewType = ViewType.FULL_WIDTH_TEXT.ordinal
        val topImageOverlayViewType = ViewType.TOP_IMAGE_OVERLAY.ordinal
        val rightImageOverlayViewType = ViewType.RIGHT_IMAGE_OVERLAY.ordinal

        if (viewType == smallListViewType) {
            configureSmallListViewStyle(holder, cellStyle, article)
            return
        }

        val itemView = holder.itemView

        // A kicker color of 0 means the article sets none, so null lets applyTextViewStyle fall
        // back to the style's color.
        val kickerColorValue = if (article.kickerColor() != 0) article.kickerColor() else null
        val kickerTextView = itemView.findViewById<TextView>(R.id.m_news_kicker)
        applyTextViewStyle(kickerTextView, cellStyle.kickerStyle, kickerColorValue)

        val statusLabelTextView = itemView.findViewById<TextView>(R.id.m_news_text_status_label)
        statusLabelTextView?.let {
            val statusLabelColor = article.nonTransparentStatusLabelColor(cellStyle.statusLabelStyle.color)
            applyTextViewStyle(it, cellStyle.statusLabelStyle, statusLabelColor)
        }

        val kickerContainerView = itemView.findViewById<View>(R.id.m_news_kicker_container)
        // Layouts with a kicker container show the kicker as white text on a colored block, which
        // overrides the color just applied to the kicker text.
        kickerContainerView?.let {
            it.setBackgroundColor(kickerColor(article, cellStyle))
            kickerTextView.setTextColor(Color.WHITE)
        }

        val statusLabelOnTextView = itemView.findViewById<TextView>(R.id.m_news_status_label)
        statusLabelOnTextView?.let {
            applyTextViewStyle(it, cellStyle.statusLabelOverlayStyle)
        }
        val titleTextView = itemView.findViewById<TextView>(R.id.m_news_title)
        if (viewType == fullWidthTextItemViewType) {
            applyTextViewStyle(titleTextView, cellStyle.titleStyle, Color.WHITE)
        } else {
            applyTextViewStyle(titleTextView, cellStyle.titleStyle)
        }

        // Overlay types draw the title over an image, so the title color is forced to white after
        // the style is applied.
        when (viewType) {
            topImageOverlayViewType, rightImageOverlayViewType -> {
                titleTextView.setTextColor(Color.WHITE)
            }
        }

        itemView.findViewById<TextView>(R.id.m_news_byline)?.let {
            applyTextViewStyle(it, cellStyle.bylineStyle)
        }

        val dateTextView = itemView.findViewById<TextView>(R.id.m_news_date)
        if (viewType == fullWidthTextItemViewType) {
            applyTextViewStyle(dateTextView, cellStyle.dateStyle, Color.WHITE)
        } else {
            applyTextViewStyle(dateTextView, cellStyle.dateStyle)
        }
        // The wide no-access date always uses the style's date color, even in full-width text
        // cells, where the regular date is white.
        itemView.findViewById<TextView>(R.id.m_news_date_wide_no_access)?.let {
            applyTextViewStyle(it, cellStyle.dateStyle)
        }
        itemView.findViewById<TextView>(R.id.m_news_summary)?.let {
            applyTextViewStyle(it, cellStyle.summaryStyle)
        }
    }

    @SuppressLint("DefaultLocale")
    private fun configureSmallListViewStyle(holder: NewsGridArticleItemViewHolder, cellStyle: NewsListCellStyle, article: NewsArticle) {
        val itemView = holder.itemView
        // Unlike the other findViewById calls here, this one is dereferenced directly, so
        // small-list layouts must contain m_news_visual_background.
        itemView.findViewById<View>(R.id.m_news_visual_background).setBackgroundColor(cellStyle.visualBackgroundColor)

        applyTextViewStyle(itemView.findViewById(R.id.m_news_title), cellStyle.listItemTitleStyle)

        applyTextViewStyle(itemView.findViewById(R.id.m_news_date), cellStyle.listItemDateStyle)

        // Uses takeIf so a kicker color of 0 falls back to the style color, the same rule
        // kickerColor applies.
        applyTextViewStyle(itemView.findViewById(R.id.m_news_kicker), cellStyle.kickerStyle, article.kickerColor().takeIf { it != 0 })
    }

    private fun configureHeaderViewStyle(view: View, width: Float) {
        // Header rows have only two styles: both REGULAR and SUPERWIDE widths use the regular cell
        // style.
        val style = if (viewFormat(width) == ViewFormat.COMPACT) {
            cellStyleFactory.compactCellStyle
        } else {
            cellStyleFactory.regularCellStyle
        }

        view.setBackgroundColor(style.sectionDividerBackgroundColor)

        applyTextViewStyle(view.findViewById(R.id.m_news_list_header_title), style.sectionDividerTitleStyle)
    }

    private fun configureFeedHeaderViewStyle(view: View, width: Float) {
        val style = if (viewFormat(width) == ViewFormat.COMPACT) {
            cellStyleFactory.compactCellStyle
        } else {
            cellStyleFactory.regularCellStyle
        }
        // Unlike section headers, the feed title header gets no background color, only its title
        // text style.
        applyTextViewStyle(view.findViewById(R.id.m_news_list_feed_header_title), style.feedTitleStyle)
    }

    private fun configureSmallItemsListHeaderViewStyle(view: View, width: Float) {
        val style = if (viewFormat(width) == ViewFormat.COMPACT) {
            cellStyleFactory.compactCellStyle
        } else {
            cellStyleFactory.regularCellStyle
        }
        applyTextViewStyle(view.findViewById(R.id.m_list_group_title), style.listGroupTitleStyle)
    }

    /**
     * Remembered so cellStyle can measure a width for rows that have no parent at bind time.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Cleared only when the detaching RecyclerView is the one remembered, so a detach from
        // another RecyclerView does not drop the current reference.
        if (attachedRecyclerView == recyclerView) {
            attachedRecyclerView = null
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Emits on every attach, so subscribers see each row as it comes into view.
        visibleViewsChangedPublisher.onNext(Unit)
    }

    /**
     * Recycling also emits on visibleViewsChanged. Article holders invalidate their image loader,
     * and ad holders drop their ad view so the container is empty when reused.
     */
    override fun onViewRecycled(viewHolder: RecyclerView.ViewHolder) {
        visibleViewsChangedPublisher.onNext(Unit)
        if (viewHolder::class == NewsGridArticleItemViewHolder::class) {
            val articleHolder = viewHolder as NewsGridArticleItemViewHolder
            articleHolder.imageLoader?.invalidate()
        } else if (viewHolder::class == BannerAdViewHolder::class) {
            val bannerHolder = viewHolder as BannerAdViewHolder
            bannerHolder.adContainerView.removeAllViews()
        }
    }

    /**
     * Only left/right small cells are handled. Both the text container and the image view must
     * exist with PercentRelativeLayout params, since the casts are non-null.
     */
    private fun adjustLayoutOrientation(article: NewsArticle, holder: NewsGridArticleItemViewHolder, type: ViewType) {
        if (type != ViewType.SMALL_LEFT_RIGHT_IMAGE) {
            return
        }
        when (article.imagePosition) {
            NewsArticle.ImagePosition.LEFT -> {
                val textContainerLayoutParams = holder.textContainer?.layoutParams as PercentRelativeLayout.LayoutParams
                val imageLayoutParams = holder.imageView?.layoutParams as PercentRelativeLayout.LayoutParams

                // The gap goes on the side of the text that faces the image: left padding when the
                // image is on the left.
                holder.textContainer.setPadding(
                    context.resources.getDimension(R.dimen.m_list_news_left_right_image_spacing).toInt(),
                    holder.textContainer.paddingTop,
                    0,
                    holder.textContainer.paddingBottom,
                )

                // Rules are both added and removed because the same holder can be reused for
                // either orientation; a leftover opposite rule would conflict.
                textContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                textContainerLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)

                imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                imageLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            NewsArticle.ImagePosition.RIGHT -> {
                val textContainerLayoutParams = holder.textContainer?.layoutParams as PercentRelativeLayout.LayoutParams
                val imageLayoutParams = holder.imageView?.layoutParams as PercentRelativeLayout.LayoutParams

                // Mirror of the LEFT case: the gap is now on the right, and the alignment rules
                // are swapped.
                holder.textContainer.setPadding(
                    0,
                    holder.textContainer.paddingTop,
                    context.resources.getDimension(R.dimen.m_list_news_left_right_image_spacing).toInt(),
                    holder.textContainer.paddingBottom,
                )

                textContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                textContainerLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)

                imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                imageLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
            else -> {}
        }
    }

    private fun adjustDatePositionForWideNoAccessIndicator(hasDate: Boolean, holder: NewsGridArticleItemViewHolder, isOverlayType: Boolean, isIndicatorImageWide: Boolean) {
        // Without a date, both date views stay hidden as bind already set them.
        if (!hasDate) return
        // Overlay cells with a wide no-access indicator show the date in the separate wide no-access date view
        if (isOverlayType && isIndicatorImageWide) {
            holder.dateView.visibility = View.GONE
            holder.dateViewWideNoAccess?.visibility = View.VISIBLE
        } else {
            holder.dateView.visibility = View.VISIBLE
            holder.dateViewWideNoAccess?.visibility = View.GONE
        }
    }

    private fun adjustBackgroundColor(article: NewsArticle, style: NewsListCellStyle, holder: NewsGridArticleItemViewHolder, type: ViewType) {
        // Only full-width text cells use the article's own background color, and only when it
        // supplies a color string. All other cells get the style's visual background color, which
        // also resets recycled rows.
        if (type == ViewType.FULL_WIDTH_TEXT && article.backgroundColorString != null) {
            holder.visualBackground?.setBackgroundColor(article.backgroundColor())
        } else {
            holder.visualBackground?.setBackgroundColor(style.visualBackgroundColor)
        }
    }

    /**
     * textSize uses TextView's default unit, sp. A non-null colorInt replaces the style color.
     */
    private fun applyTextViewStyle(textView: TextView, textViewStyle: TextViewStyle, colorInt: Int? = null) {
        textView.typeface = textViewStyle.typeface
        textView.textSize = textViewStyle.textSizeSP

        // Line spacing is set only in FONT mode, using the style's leading as extra spacing and
        // keeping the current multiplier. In other modes the view's existing spacing is left as it
        // is.
        if (textViewStyle.lineHeightMode == LineHeightMode.FONT) {
            textView.setLineSpacing(textViewStyle.leading, textView.lineSpacingMultiplier)
        }

        textView.setTextColor(colorInt ?: textViewStyle.color)
        textView.isAllCaps = textViewStyle.uppercase
    }

    /**
     * The first matching branch wins, so order matters. BIG, FEATURED, SMALL_GROUP_ITEM and
     * FULL_WIDTH_TEXT are checked before the SMALL variants. Example: width 600 with SMALL and
     * image LEFT is REGULAR and left/right, so it gets smallLeftRightItemRegularStyle.
     */
    private fun cellStyle(width: Float, article: NewsArticle, articleHaveImageOrPlaceholder: Boolean): NewsListCellStyle {
        val format = viewFormat(width)
        val layoutStyle = article.listLayoutStyleType
        val imagePosition = article.imagePosition
        // SMALL articles with the image on the left or right get their own style family, checked
        // before the generic small styles.
        val isSmallLeftRightLayout = layoutStyle == NewsListCellLayoutStyle.SMALL && (imagePosition == NewsArticle.ImagePosition.LEFT || imagePosition == NewsArticle.ImagePosition.RIGHT)

        return when {
            format == ViewFormat.COMPACT && layoutStyle == NewsListCellLayoutStyle.BIG && articleHaveImageOrPlaceholder -> {
                cellStyleFactory.bigCompactImageCellStyle
            }
            format == ViewFormat.COMPACT && layoutStyle == NewsListCellLayoutStyle.BIG && !articleHaveImageOrPlaceholder -> {
                cellStyleFactory.bigCompactNoImageCellStyle
            }
            format == ViewFormat.REGULAR && layoutStyle == NewsListCellLayoutStyle.BIG && articleHaveImageOrPlaceholder -> {
                cellStyleFactory.bigRegularImageCellStyle
            }
            format == ViewFormat.REGULAR && layoutStyle == NewsListCellLayoutStyle.BIG && !articleHaveImageOrPlaceholder -> {
                cellStyleFactory.bigRegularNoImageCellStyle
            }
            format == ViewFormat.SUPERWIDE && layoutStyle == NewsListCellLayoutStyle.BIG && articleHaveImageOrPlaceholder -> {
                cellStyleFactory.bigSuperwideImageCellStyle
            }
            format == ViewFormat.SUPERWIDE && layoutStyle == NewsListCellLayoutStyle.BIG && !articleHaveImageOrPlaceholder -> {
                cellStyleFactory.bigSuperwideNoImageCellStyle
            }
            format == ViewFormat.COMPACT && layoutStyle == NewsListCellLayoutStyle.FEATURED -> {
                cellStyleFactory.featuredCompactCellStyle
            }
            format == ViewFormat.REGULAR && layoutStyle == NewsListCellLayoutStyle.FEATURED -> {
                cellStyleFactory.featuredRegularCellStyle
            }
            format == ViewFormat.SUPERWIDE && layoutStyle == NewsListCellLayoutStyle.FEATURED -> {
                cellStyleFactory.featuredSuperwideCellStyle
            }
            format == ViewFormat.COMPACT && layoutStyle == NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> {
                cellStyleFactory.smallGroupItemCompactCellStyle
            }
            format == ViewFormat.REGULAR && layoutStyle == NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> {
                cellStyleFactory.smallGroupItemRegularCellStyle
            }
            format == ViewFormat.SUPERWIDE && layoutStyle == NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> {
                cellStyleFactory.smallGroupItemSuperwideCellStyle
            }
            format == ViewFormat.COMPACT && layoutStyle == NewsListCellLayoutStyle.FULL_WIDTH_TEXT -> {
                cellStyleFactory.fullWidthTextItemCompactCellStyle
            }
            format == ViewFormat.REGULAR && layoutStyle == NewsListCellLayoutStyle.FULL_WIDTH_TEXT -> {
                cellStyleFactory.fullWidthTextItemRegularCellStyle
            }
            format == ViewFormat.SUPERWIDE && layoutStyle == NewsListCellLayoutStyle.FULL_WIDTH_TEXT -> {
                cellStyleFactory.fullWidthTextItemSuperwideCellStyle
            }
            format == ViewFormat.COMPACT && isSmallLeftRightLayout -> {
                cellStyleFactory.smallLeftRightItemCompactStyle
            }
            format == ViewFormat.REGULAR && isSmallLeftRightLayout -> {
                cellStyleFactory.smallLeftRightItemRegularStyle
            }
            format == ViewFormat.SUPERWIDE && isSmallLeftRightLayout -> {
                cellStyleFactory.smallLeftRightItemSuperwideStyle
            }
            // A no-image variant exists only for compact small cells. At regular or superwide
            // width, a small article without an image falls through to the generic small style.
            format == ViewFormat.COMPACT && layoutStyle == NewsListCellLayoutStyle.SMALL && !articleHaveImageOrPlaceholder -> {
                cellStyleFactory.smallCompactNoImageCellStyle
            }
            format == ViewFormat.COMPACT -> {
                cellStyleFactory.smallCompactCellStyle
            }
            format == ViewFormat.REGULAR -> {
                cellStyleFactory.smallRegularCellStyle
            }
            format == ViewFormat.SUPERWIDE -> {
                cellStyleFactory.smallSuperwideCellStyle
            }
            else -> {
                cellStyleFactory.smallCompactCellStyle
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private fun cellStyle(parent: View?, article: NewsArticle, articleHaveImageOrPlaceholder: Boolean): NewsListCellStyle {
        // Width in dp from the given view. A null or unmeasured view gives 0, which resolves to
        // the compact styles.
        val width = Helpers.convertPixelsToDp(context, (parent?.measuredWidth ?: 0).toFloat())
        return cellStyle(width, article, articleHaveImageOrPlaceholder)
    }

    /**
     * The bounds are inclusive on the upper side. Example: 500 is COMPACT, 500.5 is REGULAR, 900
     * is REGULAR and 901 is SUPERWIDE.
     */
    private fun viewFormat(width: Float): ViewFormat {
        return when {
            width <= 500 -> {
                ViewFormat.COMPACT
            }
            width > 500 && width <= 900 -> {
                ViewFormat.REGULAR
            }
            else -> {
                ViewFormat.SUPERWIDE
            }
        }
    }

    /**
     * Treats 0 as "no article color", the same convention used for the kicker text in
     * configureArticleViewStyle.
     */
    private fun kickerColor(article: NewsArticle, cellStyle: NewsListCellStyle): Int {
        return if (article.kickerColor() != 0) {
            article.kickerColor()
        } else {
            cellStyle.kickerStyle.color
        }
    }

    /**
     * Any non-empty kicker, title or summary, or any date, means the cell has text to show.
     */
    private fun onlyImageHeadline(article: NewsArticle): Boolean {
        if (article.kicker.isNullOrEmpty().not()) {
            return false
        }
        if (article.title.isNullOrEmpty().not()) {
            return false
        }
        if (article.headlineSummary.isNullOrEmpty().not()) {
            return false
        }
        return article.date == null
    }
}
