/*
 * A FrameLayout whose background is a GradientDrawable. setGradient resolves each color variant
 * for the given colorMode, keeping their order, into the drawable's color array and sets the
 * gradient type.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayColorVariants
import fi.selbenix.maggio.library.n3k.DisplayGradientType
import fi.selbenix.maggio.library.n3k.LayoutPoint

class GradientView(context: Context) : FrameLayout(context) {
    private val gradient = GradientDrawable()

    init {
        background = gradient
    }

    fun setGradient(
        startPoint: LayoutPoint,
        endPoint: LayoutPoint,
        type: DisplayGradientType,
        colors: List<DisplayColorVariants>,
        locations: List<Double>,
        colorMode: ColorMode,
    ) {
        // mutate() stops this drawable from sharing its state with other drawables, so the color
        // changes below stay local to this view.
        gradient.mutate()

        val gradientColors = mutableListOf<Int>()

        // At each step, index equals the list size, so add(index, ...) appends and the input order
        // is kept.
        colors.forEachIndexed { index, colorsVariants ->
            gradientColors.add(index, colorsVariants.color(colorMode))
        }

        gradient.colors = gradientColors.toIntArray()

        when (type) {
            DisplayGradientType.AXIAL -> {
                gradient.gradientType = GradientDrawable.LINEAR_GRADIENT
            }
        }

        background = gradient
    }
}
