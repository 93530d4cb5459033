/*
 * Identifies a news list position by row and item indices.
 */
package fi.selbenix.maggio.library.news

data class NewsListIndex(val row: Int, val item: Int)
