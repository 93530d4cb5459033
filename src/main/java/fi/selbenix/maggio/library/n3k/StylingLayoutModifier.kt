/*
 * Per-article layout adjustments: skip an article's placeholder or force its height.
 */
package fi.selbenix.maggio.library.n3k

import java.util.UUID

sealed class StylingLayoutModifier {
    data class OmitPlaceholder(val articleId: UUID) : StylingLayoutModifier()
    data class ForceHeight(val articleId: UUID, val height: Double) : StylingLayoutModifier()
}
