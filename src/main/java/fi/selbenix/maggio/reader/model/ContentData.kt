/*
 * Content of a page: optional links and an optional crossword page.
 */
package fi.selbenix.maggio.reader.model

import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel

data class ContentData(
    val links: ArrayList<ContentDataLink>?,
    val crosswords: CrosswordsPageModel?
)
