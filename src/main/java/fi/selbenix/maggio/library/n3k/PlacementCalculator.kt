package fi.selbenix.maggio.library.n3k

/**
 * Indexes display items by id, recursing only into Styling children; a later item with the same id
 * overwrites an earlier one, and items without an id are skipped.
 */
fun addDisplayItems(item: DisplayItem, map: MutableMap<String, Any?>) {
    when (item) {
        is DisplayItem.Styling -> {
            item.id?.also { map[it] = item }
            for (child in item.children) {
                addDisplayItems(child, map)
            }
        }

        is DisplayItem.Rectangle -> {
            item.id?.also { map[it] = item }
        }

        is DisplayItem.Text -> {
            item.id?.also { map[it] = item }
        }

        is DisplayItem.Image -> {
            item.id?.also { map[it] = item }
        }

        is DisplayItem.Spacer -> {
            // No-op
        }
    }
}

/**
 * Writes layout values into the "self" namespace; if "self" is missing or not a
 * MutableMapNamespace, nothing is written.
 */
fun <NS : EvaluationNamespaceWritable> addToSelf(namespace: NS, size: Size, origin: LayoutPoint, parentInArticle: LayoutPoint) = modifySelf(namespace) { selfns ->
    selfns["height"] = size.height
    selfns["width"] = size.width
    selfns["defaultX"] = origin.x
    selfns["defaultY"] = origin.y
    selfns["translateX"] = parentInArticle.makeTranslateX()
    selfns["translateY"] = parentInArticle.makeTranslateY()
}

fun <NS : EvaluationNamespaceWritable> modifySelf(namespace: NS, f: (MutableMap<String, Any?>) -> Unit) {
    (namespace.get(name = "self") as? MutableMapNamespace)?.values?.let { f(it) }
}

/**
 * Depth-first search: a matching child is returned before its own subtree is searched, and the
 * first match wins.
 */
fun squeezableItem(id: String, children: List<PositionedItem>): PositionedItem? {
    for (child in children) {
        if (child.isSqueezable && child.nodeId == id) {
            return child
        }

        val result = squeezableItem(id, child.children)
        if (result != null) return result
    }

    return null
}
