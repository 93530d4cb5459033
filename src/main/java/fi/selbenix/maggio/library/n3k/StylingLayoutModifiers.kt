/*
 * Wraps an immutable list of layout modifiers and answers per-article queries about them; adding
 * returns a new instance instead of changing this one.
 */
package fi.selbenix.maggio.library.n3k

import java.util.UUID

data class StylingLayoutModifiers(val modifiers: List<StylingLayoutModifier>) {
    fun adding(modifiers: List<StylingLayoutModifier>): StylingLayoutModifiers {
        return StylingLayoutModifiers(this.modifiers + modifiers)
    }

    /**
     * When several ForceHeight entries match the article, the earliest in the list wins; null
     * means no height is forced.
     */
    fun forcedHeight(articleId: UUID): Double? = (modifiers.firstOrNull { it is StylingLayoutModifier.ForceHeight && it.articleId == articleId } as? StylingLayoutModifier.ForceHeight)?.height

    val containsForceHeight: Boolean
        get() = modifiers.any { it is StylingLayoutModifier.ForceHeight }
    val containsOmitPlaceholder: Boolean
        get() = modifiers.any { it is StylingLayoutModifier.OmitPlaceholder }

    fun shouldOmitPlaceholder(articleId: UUID): Boolean = modifiers.any { it is StylingLayoutModifier.OmitPlaceholder && it.articleId == articleId }

    companion object {
        val empty = StylingLayoutModifiers(emptyList())
    }
}
