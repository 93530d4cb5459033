/*
 * Groups editorial picks under a title. Gson fills it from the feed.
 */
package fi.selbenix.maggio.library.editorialpicks

data class EditorialPicksGroup(
    val title: String,
    val items: List<EditorialPick>,
)
