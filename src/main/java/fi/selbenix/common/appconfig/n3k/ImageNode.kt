/*
 * Holds one image element of a layout config as plain data, with Gson mapping lowercase JSON
 * strings onto the nested enums. Position, size, colour and conditions are expression trees; only
 * source, mode, imageCrop and sizeParameters are declared non-null.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

data class ImageNode(
    val backgroundColor: ExpressionTreeNode?,
    val fallbackImage: ExpressionTreeNode?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val mode: Mode,
    val imageCrop: Crop,
    val padding: ElementPadding?,
    val sizeParameters: SizeParameters,
    val source: ExpressionTreeNode,
    val tapTarget: ExpressionTreeNode?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?
) {
    enum class SizeParameters {
        /**
         * The JSON value "screen" deserializes to SCREEN; the other constants follow the same
         * lowercase pattern.
         */
        @SerializedName("screen")
        SCREEN,

        @SerializedName("layout")
        LAYOUT,

        @SerializedName("none")
        NONE
    }

    enum class Mode {
        @SerializedName("fit")
        FIT,

        @SerializedName("fill")
        FILL
    }

    enum class Crop {
        @SerializedName("none")
        NONE,

        @SerializedName("circle")
        CIRCLE
    }
}
