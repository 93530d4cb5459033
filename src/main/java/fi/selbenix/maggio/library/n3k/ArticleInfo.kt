/*
 * Describes one article's position within its feed, group and column, and get exposes those
 * numbers and flags by name to evaluated expressions.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticle

data class ArticleInfo(
    val article: NewsArticle,
    val groupIndex: Int,
    val groupSize: Int,
    val indexInFeed: Int,
    val indexInGroup: Int,
    val isFirstInGroup: Boolean,
    val isLastInGroup: Boolean,
    val grouping: ArticleGrouping,
    val columnIndex: Int
) : EvaluationNamespace {

    /**
     * Any name outside this list gives null, including article and grouping.
     */
    override fun get(name: String) = when (name) {
        "groupIndex" -> groupIndex
        "groupSize" -> groupSize
        "indexInFeed" -> indexInFeed
        "indexInGroup" -> indexInGroup
        "isFirstInGroup" -> isFirstInGroup
        "isLastInGroup" -> isLastInGroup
        "columnIndex" -> columnIndex
        else -> null
    }

    /**
     * Each helper tests the grouping value against one enum constant.
     */
    fun isInsideCarousel(): Boolean = grouping == ArticleGrouping.INSIDE_CAROUSEL
    fun isInsideSmallGroup(): Boolean = grouping == ArticleGrouping.INSIDE_SMALL_GROUP
    fun isInsideCollection(): Boolean = grouping == ArticleGrouping.INSIDE_COLLECTION
}
