/*
 * Exposes a text style only under "font", as a font-info namespace.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceTextStyleWrapper(
    val textStyle: DisplayTextStyle,
) : EvaluationNamespace {
    /**
     * Created on first use and reused for later lookups.
     */
    val fontInfo by lazy {
        EvaluationNamespaceFontInfoWrapper(textStyle)
    }

    override fun get(name: String): Any? {
        return when (name) {
            "font" -> fontInfo
            else -> null
        }
    }
}
