/*
 * Immutable bundle of the colors, first-row padding, text styles and no-access asset used to
 * render one kind of news list cell.
 */
package fi.selbenix.maggio.library.news.styles

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

class NewsListCellStyle(
        val visualBackgroundColor: Int,
        val firstRowPaddingTop: Int,
        val sectionDividerBackgroundColor: Int,
        val featureBackgroundColor: Int,

        val feedTitleStyle: TextViewStyle,
        val titleStyle: TextViewStyle,
        val dateStyle: TextViewStyle,
        val summaryStyle: TextViewStyle,
        val kickerStyle: TextViewStyle,
        val statusLabelStyle: TextViewStyle,
        val statusLabelOverlayStyle: TextViewStyle,

        val listGroupTitleStyle: TextViewStyle,
        val listItemDateStyle: TextViewStyle,
        val listItemTitleStyle: TextViewStyle,

        /* SectionDivider */
        val sectionDividerTitleStyle: TextViewStyle,

        /* Byline */
        val bylineStyle: TextViewStyle,

        /* NoAccess */
        val noAccessItemAsset: String?) {

    /**
     * Int.MIN_VALUE acts as the "no custom value" marker: a firstRowPaddingTop of 16 yields true,
     * while Int.MIN_VALUE yields false.
     */
    val needsToUseCustomTopPaddingOnFirstRow = firstRowPaddingTop != Int.MIN_VALUE
}
