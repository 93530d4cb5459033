/*
 * Turns a NewsListDisplayConfiguration into ready-made NewsListCellStyle objects, one for each
 * cell variant the configuration describes. Every variant is built eagerly while the factory is
 * constructed. Each property initializer passes its configuration section to cellStyleFromConfig,
 * which copies the colors, padding and asset straight through and converts each text style
 * configuration via textViewStyleFromConfig. The display configuration is only a constructor
 * parameter and is not stored as a field, so it is read solely during construction.
 */
package fi.selbenix.maggio.library.news.styles

import android.content.Context

import fi.selbenix.maggio.library.model.TextViewStyleConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListCellStyleConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import fi.selbenix.maggio.library.ui.view.styles.TypefaceFactory

/**
 * context is a constructor property, so it is already assigned when the style initializers below
 * run; textViewStyleFromConfig reads it during that initialization.
 */
class NewsListCellStyleFactory(newsListDisplayConfiguration: NewsListDisplayConfiguration,
                                        val context: Context) {

    /**
     * Initializers run in declaration order at construction, each creating one NewsListCellStyle
     * with twelve TextViewStyle objects, so the 24 variants below cost 288 TextViewStyle
     * constructions up front.
     */
    val compactCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.compactCellStyle)
    val regularCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.regularCellStyle)
    val bigSuperwideImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.bigSuperwideImageCellStyle)
    val bigSuperwideNoImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.bigSuperwideNoImageCellStyle)
    val bigRegularImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.bigRegularImageCellStyle)
    val bigRegularNoImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.bigRegularNoImageCellStyle)
    val bigCompactImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.bigCompactImageCellStyle)
    val bigCompactNoImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.bigCompactNoImageCellStyle)
    val smallCompactCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallCompactCellStyle)
    val smallCompactNoImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallCompactNoImageCellStyle)
    val smallRegularCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallRegularCellStyle)
    val smallSuperwideCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallSuperwideCellStyle)
    val featuredCompactCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.featuredCompactCellStyle)
    val featuredRegularCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.featuredRegularCellStyle)
    val featuredSuperwideCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.featuredSuperwideCellStyle)
    val smallGroupItemCompactCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallGroupItemCompactCellStyle)
    val smallGroupItemRegularCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallGroupItemRegularCellStyle)
    val smallGroupItemSuperwideCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallGroupItemSuperwideCellStyle)
    val fullWidthTextItemCompactCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.fullWidthTextItemCompactCellStyle)
    val fullWidthTextItemRegularCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.fullWidthTextItemRegularCellStyle)
    val fullWidthTextItemSuperwideCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.fullWidthTextItemSuperwideCellStyle)
    val smallLeftRightItemCompactStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallLeftRightItemCompactStyle)
    val smallLeftRightItemRegularStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallLeftRightItemRegularStyle)
    val smallLeftRightItemSuperwideStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallLeftRightItemSuperwideStyle)

    /**
     * Maps one cell configuration field by field. backgroundColor becomes visualBackgroundColor,
     * and firstRowPaddingTop is passed unchanged, so an Int.MIN_VALUE marker still makes
     * needsToUseCustomTopPaddingOnFirstRow false.
     */
    private fun cellStyleFromConfig(configuration: NewsListCellStyleConfiguration): NewsListCellStyle {
        // Every text style in the configuration goes through textViewStyleFromConfig, while
        // noAccessItemAsset is copied as is, null included.
        return NewsListCellStyle(
                visualBackgroundColor = configuration.backgroundColor,
                firstRowPaddingTop = configuration.firstRowPaddingTop,
                sectionDividerBackgroundColor = configuration.sectionDividerBackgroundColor,
                featureBackgroundColor = configuration.featureBackgroundColor,

                feedTitleStyle = textViewStyleFromConfig(configuration.feedTitleStyle),
                titleStyle = textViewStyleFromConfig(configuration.titleStyle),
                dateStyle = textViewStyleFromConfig(configuration.dateStyle),
                summaryStyle = textViewStyleFromConfig(configuration.summaryStyle),
                kickerStyle = textViewStyleFromConfig(configuration.kickerStyle),
                statusLabelStyle = textViewStyleFromConfig(configuration.statusLabelStyle),
                statusLabelOverlayStyle = textViewStyleFromConfig(configuration.statusLabelOverlayStyle),

                listGroupTitleStyle = textViewStyleFromConfig(configuration.listGroupTitleStyle),
                listItemDateStyle = textViewStyleFromConfig(configuration.listItemDateStyle),
                listItemTitleStyle = textViewStyleFromConfig(configuration.listItemTitleStyle),
                sectionDividerTitleStyle = textViewStyleFromConfig(configuration.sectionDividerTitleStyle),
                bylineStyle = textViewStyleFromConfig(configuration.bylineStyle),
                noAccessItemAsset = configuration.noAccessItemAsset
        )
    }

    /**
     * Builds a TextViewStyle bound to this factory's context, copying the size, line height mode,
     * color and uppercase flag from the configuration.
     */
    private fun textViewStyleFromConfig(configuration: TextViewStyleConfiguration): TextViewStyle {
        // The typeface is wrapped in a lambda, so TypefaceFactory.typefaceFromName runs only when
        // the lambda is invoked, not here, and it reads fontName from the captured configuration
        // at that moment.
        return TextViewStyle(
                typefaceFactory = { TypefaceFactory.typefaceFromName(configuration.fontName) },
                textSizeSP = configuration.fontSize,
                lineHeightMode = configuration.lineHeightMode,
                color = configuration.color,
                uppercase = configuration.uppercase,
                context = context
        )
    }
}
