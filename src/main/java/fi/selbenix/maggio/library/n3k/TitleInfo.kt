/*
 * Lets expression evaluation read a title's fields by name, with the type enum returned as a
 * camel-case string.
 */
package fi.selbenix.maggio.library.n3k

data class TitleInfo(
    val title: String,
    val subtitle: String?,
    val brandImage: String?,
    // XXX: maybe this should be a derived field?
    val type: TitleType,
) : EvaluationNamespace {
    override operator fun get(name: String): Any? {
        // Unknown names and a null subtitle or brand image both give null.
        return when (name) {
            "title" -> title
            "subtitle" -> subtitle
            "brandImage" -> brandImage
            "type" -> when (type) {
                TitleType.COLLECTION -> "collection"
                TitleType.CAROUSEL -> "carousel"
                TitleType.SMALL_LIST_GROUP -> "smallListGroup"
            }
            else -> null
        }
    }
}
