/*
 * Models a tree of laid-out display elements: filled shapes, styled text, images, styling
 * containers that hold child items, and an empty spacer. Positions are kept as expression nodes
 * rather than fixed numbers, while sizes are concrete. Text, image and styling items also act as
 * evaluation namespaces, so expressions can refer to their dimensions by name. The shared
 * accessors and the height limit work by switching over the concrete subtype.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import android.text.SpannableString
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FloatSide
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

sealed class DisplayItem {
    data class Rectangle(
        val background: Background,
        val id: String?,
        val midY: ExpressionTreeNode?,
        val size: Size,
        override val tapTarget: Any?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    ) : DisplayItem()  {
        /**
         * Each rectangle has exactly one fill, either a gradient or a flat color variant.
         */
        sealed class Background {
            data class Gradient(val gradient: DisplayGradient) : Background()
            data class Color(val color: DisplayColorVariants) : Background()
        }
    }

    data class Text(
        val backgroundColor: DisplayColorVariants,
        val id: String?,
        val firstBaseline: ExpressionTreeNode?,
        val fontDescriptor: FontDescriptor,
        val foregroundColor: DisplayColorVariants,
        val midY: ExpressionTreeNode?,
        val padding: EdgeInsets,
        val size: Size,
        override val tapTarget: Any?,
        val text: String,
        val spannableString: SpannableString,
        val textFirstBaseline: Double,
        val textLastBaseline: Double,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * Exposes the laid-out size to expression lookups, and any name other than "width" or
         * "height" resolves to null.
         */
        override fun get(name: String): Any? {
            return when (name) {
                "width" -> size.width
                "height" -> size.height
                else -> null
            }
        }
    }

    data class Image(
        val backgroundColor: DisplayColorVariants,
        val content: ImageContent,
        val id: String?,
        val midY: ExpressionTreeNode?,
        val mode: ImageNode.Mode,
        val imageCrop: ImageNode.Crop,
        val padding: EdgeInsets,
        val size: Size,
        val sizeParameters: ImageNode.SizeParameters,
        override val tapTarget: Any?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * Derived from content: it is non-null for a drawable and null when the content is a URL,
         * and url below is the mirror case.
         */
        val image: Drawable?
        get() = (content as? ImageContent.Image)?.image
        val url: java.net.URL?
        get() = (content as? ImageContent.URL)?.url

        sealed class ImageContent {
            data class Image(val image: Drawable) : ImageContent()
            data class URL(val url: java.net.URL) : ImageContent()
        }
        override fun get(name: String): Any? {
            return when (name) {
                "width" -> size.width
                "height" -> size.height
                else -> null
            }
        }
    }

    data class Styling(
        val backgroundColor: DisplayColorVariants,
        val bindings: List<Map<String, ExpressionTreeNode>>,
        val cornerRadius: Double,
        val children: List<DisplayItem>,
        val columnSpan: Int,
        val float: FloatSide?,
        val height: Double?,
        val id: String?,
        val listLayoutStyle: NewsListCellLayoutStyle?,
        val maxY: ExpressionTreeNode?,
        val padding: EdgeInsets,
        val shadow: DisplayShadow?,
        val squeezeOrder: List<String>,
        override val tapTarget: Any?,
        val width: Double?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * Unlike Text and Image, width and height here may be null. "x" and "y" return the
         * unevaluated expression nodes rather than numbers.
         */
        override fun get(name: String): Any? {
            return when (name) {
                "width" -> width
                "height" -> height
                "x" -> x
                "y" -> y
                else -> null
            }
        }
    }

    object Spacer : DisplayItem() {
        override val tapTarget: Any? = null
    }

    /**
     * Spacer has no id, so the value is null for it as well as for any item whose own id is null.
     */
    val nodeId: String?
    get() = when (this) {
        is Image -> id
        is Rectangle -> id
        is Text -> id
        is Styling -> id
        Spacer -> null
    }

    /**
     * Styling returns null because it stores optional width and height values instead of a Size.
     */
    val nodeSize: Size?
    get() = when (this) {
        is Image -> size
        is Rectangle -> size
        is Text -> size
        is Styling -> null
        Spacer -> null
    }

    /**
     * Clamps the height into the range 0 to maxHeight in a copy and leaves the width untouched.
     * For example, height 120 with maxHeight 80 becomes 80, and maxHeight -5 first gives -5, which
     * the lower bound then raises to 0. Styling and Spacer come back unchanged.
     */
    fun limitHeight(maxHeight: Double): DisplayItem {
        return when (this) {
            is Image -> copy(size = size.copy(height = 0.0.coerceAtLeast(size.height.coerceAtMost(maxHeight))))
            is Rectangle -> copy(size = size.copy(height = 0.0.coerceAtLeast(size.height.coerceAtMost(maxHeight))))
            is Spacer -> this
            is Styling -> this
            is Text -> copy(size = size.copy(height = 0.0.coerceAtLeast(size.height.coerceAtMost(maxHeight))))
        }
    }

    /**
     * Every subtype overrides this, and Spacer fixes it to null.
     */
    abstract val tapTarget: Any?
}
