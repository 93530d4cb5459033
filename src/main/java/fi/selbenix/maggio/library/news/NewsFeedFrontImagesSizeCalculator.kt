/*
 * Computes the size to request for a news article's front image, from the window size and the list
 * layout the image will sit in. The two public methods reduce the window to one dimension and pass
 * it to a private dispatcher, along with the display density, which is set only for tablets. The
 * dispatcher picks one of three layout kinds from the tab configuration. Two kinds give a fixed
 * 4:3 size. The full-page kind builds a single- or multi-column layouter, asks it for the
 * article's view type, and derives a width, with the height at a 1.78 ratio.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.IntSize
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.layouts.NewsListMultiColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListSingleColumnLayouter
import fi.selbenix.maggio.library.news.layouts.shouldUseSingleColumnLayout
import fi.selbenix.maggio.library.ui.ImageLoading
import kotlin.math.max

/**
 * Keeps no state of its own beyond the context and tab configuration, which every size computation
 * reads again.
 */
class NewsFeedFrontImagesSizeCalculator(
    @JvmField
    val context: Context,
    @JvmField
    val tabConfiguration: TabConfiguration,
) {
    fun currentSizeForFrontImage(article: NewsArticle, isTablet: Boolean): IntSize {
        val windowSize = if (isTablet) {
            ImageLoading.displaySize(context)
        } else {
            ImageLoading.displaySizeDP(context)
        }
        // Any orientation other than portrait, including an undefined one, falls to the window
        // height.
        val sizeSpec = if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            windowSize.width
        } else {
            windowSize.height
        }

        return sizeForScreenWidth(article, sizeSpec, isTablet)
    }

    fun maxSizeForFrontImage(article: NewsArticle, forTablet: Boolean): IntSize {
        val windowSize = if (forTablet) {
            ImageLoading.displaySize(context)
        } else {
            ImageLoading.displaySizeDP(context)
        }
        // Taking the longer side gives the largest full-page size the image could need in either
        // orientation, e.g. a 1080 by 1920 window passes on 1920.
        val maxSizeSpec = max(windowSize.width, windowSize.height)

        return sizeForScreenWidth(article, maxSizeSpec, forTablet)
    }

    private fun sizeForScreenWidth(article: NewsArticle, screenWidth: Int, forTablet: Boolean): IntSize {
        // Density stays null on phones, so the fixed layouts keep their base width and the
        // full-page layouts divide by 1.
        val density = if (forTablet) {
            context.resources.displayMetrics.density
        } else {
            null
        }

        return when (layoutType()) {
            LayoutType.LATEST_ISSUES_PAGE -> sizeForLatestIssuePageLayout(density)
            LayoutType.EMBEDDED -> sizeForEmbeddedLayout(density)
            LayoutType.FULL_PAGE -> sizeForFullPageLayout(article, screenWidth, density)
        }
    }

    private fun sizeForLatestIssuePageLayout(density: Float?): IntSize {
        val baseWidth = 150
        // With density 2.0 this gives 300 by 225; with no density it gives 150 by 112, because
        // 112.5 is truncated.
        val width = density?.times(baseWidth)?.toInt() ?: baseWidth
        val height = (width * 0.75f).toInt() // 4 : 3
        return IntSize(width, height)
    }

    private fun sizeForEmbeddedLayout(density: Float?): IntSize {
        val baseWidth = 150
        val width = density?.times(baseWidth)?.toInt() ?: baseWidth
        val height = (width * 0.75f).toInt() // 4 : 3
        return IntSize(width, height)
    }

    private fun sizeForFullPageLayout(article: NewsArticle, screenWidth: Int, density: Float?): IntSize {
        // checkNotNull throws IllegalStateException with this message when any link of the chain
        // is null; FULL_PAGE only ensures that newsFeedConfig itself is set.
        val displayConfig =
            checkNotNull(
                tabConfiguration.newsFeedConfig?.listConfiguration?.listDisplayConfig,
            ) { "no news list configuration" }

        return if (shouldUseSingleColumnLayout(context, displayConfig)) {
            sizeForSingleColumnFullPageLayout(article, screenWidth, displayConfig, density)
        } else {
            sizeForMultiColumnFullPageLayout(article, screenWidth, displayConfig, density)
        }
    }

    private fun sizeForMultiColumnFullPageLayout(
        article: NewsArticle,
        screenWidth: Int,
        displayConfig: NewsListDisplayConfiguration,
        density: Float?,
    ): IntSize {
        val divider = density ?: 1.0f
        // The layouter gets the width divided by density, while spanSizeDP below stays in the
        // units of screenWidth.
        val listWidth = (screenWidth / divider).toInt()
        val layouter = NewsListMultiColumnLayouter(
            context = context,
            availableWidth = { listWidth },
            newsListDisplayConfiguration = displayConfig,
        )
        val viewType = layouter.getViewTypeForArticle(article)
        // Example: screenWidth 1200, spanCount 4 and a span size of 2 give 600, so TOP_IMAGE
        // returns 600 by 337. View types not listed fall to the else branch and get 0 by 0.
        val spanSizeDP = screenWidth.toFloat() / layouter.spanCount * layouter.getSpanSizeForViewType(viewType.ordinal)
        return when (viewType) {
            NewsListAdapter.ViewType.TOP_IMAGE -> {
                IntSize(spanSizeDP.toInt(), (spanSizeDP / 1.78).toInt())
            }

            NewsListAdapter.ViewType.TOP_IMAGE_REDUCED_WIDTH -> {
                // The padding is scaled by the divider and truncated before doubling, so both
                // sides are removed in screenWidth units.
                val width = spanSizeDP - (layouter.horizontalPaddingDP() * divider).toInt() * 2
                IntSize(width.toInt(), (width / 1.78).toInt())
            }

            NewsListAdapter.ViewType.SMALL_TOP_IMAGE -> {
                val width = spanSizeDP / 2
                IntSize(width.toInt(), (width / 1.78).toInt())
            }

            NewsListAdapter.ViewType.SMALL_LEFT_RIGHT_IMAGE -> {
                // This takes half the span and then a quarter of that, so a 600 span gives 75 by
                // 42.
                val width = (spanSizeDP / 2.0f) * 0.25
                IntSize(width.toInt(), (width / 1.78).toInt())
            }

            NewsListAdapter.ViewType.BIG_RIGHT_HALF_IMAGE -> {
                val width = spanSizeDP / 2
                IntSize(width.toInt(), (width / 1.78).toInt())
            }

            NewsListAdapter.ViewType.RIGHT_IMAGE_OVERLAY -> {
                val typedValue = TypedValue()
                // The float dimension is a fraction of the whole screen width, not of the span;
                // passing true makes getValue follow a referenced value.
                context.resources.getValue(R.dimen.m_list_news_right_image_overlay_width_float, typedValue, true)
                val width = screenWidth * typedValue.float
                IntSize(width.toInt(), (width / 1.78).toInt())
            }

            else -> IntSize(0, 0)
        }
    }

    private fun sizeForSingleColumnFullPageLayout(
        article: NewsArticle,
        screenWidth: Int,
        displayConfig: NewsListDisplayConfiguration,
        density: Float?,
    ): IntSize {
        val divider = density ?: 1.0f
        val listWidth = (screenWidth / divider).toInt()
        val padding = NewsListSingleColumnLayouter.padding(listWidth)
        // Padding is computed on the density-divided width and multiplied back: with screenWidth
        // 1600 and density 2, a padding of 16 leaves 1536, giving 1536 by 862.
        val totalWidth = screenWidth - (padding * 2 * divider).toInt()
        val layouter = NewsListSingleColumnLayouter(
            context = context,
            availableWidth = { listWidth },
            newsListDisplayConfiguration = displayConfig,
        )
        return when (layouter.getViewTypeForArticle(article)) {
            NewsListAdapter.ViewType.TOP_IMAGE,
            NewsListAdapter.ViewType.TOP_IMAGE_OVERLAY,
            NewsListAdapter.ViewType.SMALL_TOP_IMAGE,
            -> IntSize(totalWidth, (totalWidth / 1.78).toInt())

            NewsListAdapter.ViewType.SMALL_LEFT_RIGHT_IMAGE -> {
                // A quarter of the padded width, so 1536 gives 384 by 215.
                val width = (totalWidth * 0.25).toInt()
                IntSize(width, (width / 1.78).toInt())
            }

            else -> IntSize(0, 0)
        }
    }

    private fun layoutType(): LayoutType {
        // mainProductTags is checked first and overrides everything else; FULL_PAGE also needs
        // both productTags and productTag to be null, otherwise the tab counts as EMBEDDED.
        return if (tabConfiguration.mainProductTags != null) {
            LayoutType.LATEST_ISSUES_PAGE
        } else if (tabConfiguration.newsFeedConfig != null &&
            tabConfiguration.productTags == null && tabConfiguration.productTag == null
        ) {
            LayoutType.FULL_PAGE
        } else {
            LayoutType.EMBEDDED
        }
    }

    /**
     * Only layoutType produces these values, and sizeForScreenWidth covers all three without an
     * else branch.
     */
    enum class LayoutType {
        LATEST_ISSUES_PAGE,
        EMBEDDED,
        FULL_PAGE,
    }
}
