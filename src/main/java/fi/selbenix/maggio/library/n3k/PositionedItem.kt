/*
 * Models a laid-out display item as a tree node whose frame is relative to its parent, with the
 * parent's offset inside the article kept alongside. As an evaluation namespace it answers name
 * lookups for geometry and text baselines, so expressions can read the positions of laid-out
 * items.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedItem(

    val frame: LayoutRect,

    val parentInArticle: LayoutPoint,

    val displayItem: DisplayItem,

    val children: List<PositionedItem>

) : EvaluationNamespace {

    // Frame translated into the coordinate space of the containing article
    private val articleFrame: ArticleRelativePositionedItem
        get() {
            // Adds the parent's article offset to the local frame while keeping the size; for
            // example, parentInArticle x 100 plus frame x 10 gives an article x of 110.
            val articleFrame = LayoutRect(
                parentInArticle.x + frame.x,
                parentInArticle.y + frame.y,
                frame.width,
                frame.height
            )
            // Both baselines stay null unless the display item is text.
            return ArticleRelativePositionedItem(
                frame = articleFrame,
                firstBaseline = (displayItem as? DisplayItem.Text)?.textFirstBaseline,
                lastBaseline = (displayItem as? DisplayItem.Text)?.textLastBaseline
            )
        }

    val nodeId: String?
        get() = displayItem.nodeId

    val isSqueezable: Boolean
        get() = when (displayItem) {
            is DisplayItem.Text -> true
            is DisplayItem.Image -> true
            is DisplayItem.Rectangle -> true

            is DisplayItem.Styling -> false
            DisplayItem.Spacer -> false
        }

    /**
     * Names not listed here yield null. The baseline keys fall back to maxY for non-text items;
     * for text they give frame.y plus the text baseline, so 20 + 15 = 35.
     */
    override fun get(name: String): Any? = when (name) {
        "x" -> frame.x
        "y" -> frame.y
        "width" -> frame.width
        "height" -> frame.height

        "minX" -> frame.x
        "maxX" -> frame.maxX
        "minY" -> frame.y
        "maxY" -> frame.maxY
        "midX" -> frame.midX
        "midY" -> frame.midY

        "articleFrame" -> articleFrame

        "baseline" -> (displayItem as? DisplayItem.Text)?.let { textDisplay ->
            frame.y + textDisplay.textFirstBaseline
        } ?: frame.maxY

        "lastBaseline" -> (displayItem as? DisplayItem.Text)?.let { textDisplay ->
            frame.y + textDisplay.textLastBaseline
        } ?: frame.maxY

        "firstBaseline" -> (displayItem as? DisplayItem.Text)?.let { textDisplay ->
            frame.y + textDisplay.textFirstBaseline
        } ?: frame.maxY

        else -> null
    }

}
