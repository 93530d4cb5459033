/*
 * Turns a flat list of news items into the rows the news list adapter shows, and answers layout
 * questions about those rows. createListItems filters the items, groups them into sections by
 * consecutive section title and passes each section through a caller-supplied rearranger. It then
 * expands the sections into headers, row breakers and item rows. The other helpers decide
 * single-column use, full-width view types and extra spacing between groups in a 12-span grid.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import fi.keskisuomalainen.areader.R
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter
import fi.selbenix.maggio.library.news.NewsListAdapter.NewsListItem
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsItemSection
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.maggio.library.news.styles.NewsListColumnsLayoutStyle

/**
 * The resource flag forces a single column whatever the configuration says; otherwise only the
 * SINGLE_COLUMN style selects it.
 */
internal fun shouldUseSingleColumnLayout(
    context: Context,
    newsListDisplayConfig: NewsListDisplayConfiguration
): Boolean {
    return context.resources.getBoolean(R.bool.m_use_single_column_in_news_list)
            || newsListDisplayConfig.getListLayoutColumnsStyle() == NewsListColumnsLayoutStyle.SINGLE_COLUMN
}

/**
 * Any view type not listed, such as SMALL_LIST, is not full width.
 */
internal fun isFullWidthCellViewType(viewType: NewsListAdapter.ViewType): Boolean =
    viewType == NewsListAdapter.ViewType.TOP_IMAGE
            || viewType == NewsListAdapter.ViewType.TOP_IMAGE_REDUCED_WIDTH
            || viewType == NewsListAdapter.ViewType.BIG_RIGHT_HALF_IMAGE
            || viewType == NewsListAdapter.ViewType.TOP_IMAGE_OVERLAY
            || viewType == NewsListAdapter.ViewType.RIGHT_IMAGE_OVERLAY
            || viewType == NewsListAdapter.ViewType.SECTION_HEADER
            || viewType == NewsListAdapter.ViewType.FEED_TITLE_HEADER
            || viewType == NewsListAdapter.ViewType.SMALL_ITEMS_LIST_HEADER
            || viewType == NewsListAdapter.ViewType.BIG_TEXT_ONLY
            || viewType == NewsListAdapter.ViewType.VISUAL_GROUP_ROW_BREAKER
            || viewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT
            || viewType == NewsListAdapter.ViewType.AD

fun additionalSpacingBetweenViewGroups(
    spanCount: Int,
    viewType: Int,
    nextViewType: Int,
    context: Context
): Int {
    // Spacing applies only with 12 spans: a SMALL_LIST row followed by an AD row gets the
    // small-items group bottom spacing, while SMALL_LIST followed by SMALL_LIST gets 0.
    return if (spanCount == 12 && viewTypesRequireAdditionalSpacing(
            viewType, nextViewType
        )
    ) {
        context.resources
            .getDimensionPixelSize(R.dimen.m_list_small_items_group_bottom_spacing)
    } else {
        0
    }
}

/**
 * Both arguments are compared as ViewType ordinals; only a small list followed by anything but
 * another small list or a header needs the gap that closes its group.
 */
internal fun viewTypesRequireAdditionalSpacing(viewType: Int, otherViewType: Int): Boolean {
    return when (viewType) {
        NewsListAdapter.ViewType.SMALL_LIST.ordinal ->
            when (otherViewType) {
                NewsListAdapter.ViewType.SMALL_LIST.ordinal,
                NewsListAdapter.ViewType.FEED_TITLE_HEADER.ordinal,
                NewsListAdapter.ViewType.SECTION_HEADER.ordinal -> false
                else -> true
            }
        else -> false
    }
}

/**
 * Null input gives null; otherwise a new list keeps every ad and each article whose style is not
 * NONE, in the original order.
 */
internal fun filterItems(articles: List<NewsItem>?): List<NewsItem>? {
    if (articles == null) {
        return null;
    }

    val filteredArts: MutableList<NewsItem> = mutableListOf()

    for (a in articles!!) {
        val shouldInclude = when (a.itemType) {
            NewsItem.NewsItemType.ARTICLE -> {
                val article = (a as NewsArticle)
                article.listLayoutStyleType != NewsListCellLayoutStyle.NONE
            }
            NewsItem.NewsItemType.AD -> true
        }

        if (shouldInclude) {
            filteredArts.add(a)
        }
    }

    return filteredArts
}

/**
 * Starts a new section at each change of an article's sectionTitle, and ads join the section being
 * built. For example, titles A, A, ad, B give section A with three items and section B with one.
 */
internal fun createDefaultSectionsFromItems(items: List<NewsItem>?): List<NewsItemSection>? {
    if (items == null) {
        return null;
    }

    var currentSectionName: String? = null

    val sections: MutableList<NewsItemSection> = mutableListOf()
    var tmpItems: MutableList<NewsItem> = mutableListOf()

    for (i in items) {
        when (i.itemType) {
            NewsItem.NewsItemType.ARTICLE -> {
                val article = i as NewsArticle
                if (currentSectionName != article.sectionTitle) {
                    // Items collected while the title is null or empty are not closed off; they
                    // stay in tmpItems and join the next titled section.
                    if (!currentSectionName.isNullOrEmpty()) {
                        sections.add(
                            NewsItemSection(
                                currentSectionName!!,
                                tmpItems.toList()
                            )
                        )
                        tmpItems.clear()
                    }

                    currentSectionName = article.sectionTitle
                }

                tmpItems.add(i)
            }
            NewsItem.NewsItemType.AD -> {
                tmpItems.add(i)
            }
        }
    }

    if (!tmpItems.isEmpty()) {
        // A trailing group whose title never became non-null, such as a list of only ads, gets an
        // empty title.
        sections.add(NewsItemSection(currentSectionName ?: "", tmpItems.toList()))
    }

    return sections.toList()
}

/**
 * Output order: optional feed title header, then each section with its header (except the first),
 * row breakers (none first in the list) and group headers, then the items.
 */
internal fun createListItems(
    articles: List<NewsItem>?,
    moduleTitle: String?,
    showModuleTitle: Boolean,
    articlesRearranger: (NewsItemSection) -> NewsItemSection
): List<NewsListItem> {
    val filteredItems = filterItems(articles)
    val listItems = mutableListOf<NewsListItem>()

    if (moduleTitle != null) {
        listItems.add(NewsListItem(NewsListAdapter.ListItemType.FEED_TITLE_HEADER, moduleTitle))
    }

    val defaultSections = createDefaultSectionsFromItems(filteredItems)
    val sections = mutableListOf<NewsItemSection>()
    if (defaultSections != null) {
        for (s in defaultSections) {
            // The rearranger may reorder or replace a section's items; its result is rebuilt as a
            // new section from its title and items.
            val section = articlesRearranger(s)
            sections.add(NewsItemSection(section.title, section.items))
        }
    }

    for ((index, section) in sections.withIndex()) {
        // The first section never gets a header, and when showModuleTitle is false none do.
        if (index != 0 && showModuleTitle) {
            listItems.add(
                NewsListItem(
                    NewsListAdapter.ListItemType.SECTION_HEADER,
                    section.title
                )
            )
        }

        // Group state resets for each section, and filtered articles never have style NONE, so the
        // first item of each later section also starts a group.
        var previousLayoutStyle = NewsListCellLayoutStyle.NONE
        var currentListGroupTitle: String? = null
        for (item in section.items) {
            // Anything that is not an article, or an article with a new layout style, starts a new visual group;
            // the list's first item has no row to break (a zero-height first row reads as scrolled
            // past, so the list could never be pulled to refresh)
            if (listItems.isNotEmpty() && (item !is NewsArticle || item.listLayoutStyleType != previousLayoutStyle)) {
                listItems.add(
                    NewsListItem(
                        NewsListAdapter.ListItemType.VISUAL_GROUP_ROW_BREAKER,
                        "line breaker"
                    )
                )
                // Clearing the group title lets a small-group header appear again after the break,
                // even if the title repeats.
                currentListGroupTitle = null
            }
            when (item) {
                is NewsArticle -> {
                    previousLayoutStyle = item.listLayoutStyleType
                    // A header is added only for SMALL_GROUP_ITEM articles with a new group title;
                    // two consecutive small items titled T give one header.
                    if (item.listGroupTitle != null && item.listGroupTitle != currentListGroupTitle && item.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM) {
                        listItems.add(
                            NewsListItem(
                                NewsListAdapter.ListItemType.SMALL_LIST_ITEMS_HEADER,
                                item.listGroupTitle!!
                            )
                        )
                    }
                    if (item.listGroupTitle != null) {
                        currentListGroupTitle = item.listGroupTitle
                    }

                    listItems.add(NewsListItem(NewsListAdapter.ListItemType.ARTICLE, item))
                }
                is NewsBannerAd -> {
                    // Resetting to NONE makes the next article start a new group.
                    previousLayoutStyle = NewsListCellLayoutStyle.NONE
                    listItems.add(NewsListItem(NewsListAdapter.ListItemType.AD, item))
                }
            }
        }
    }

    return listItems
}
