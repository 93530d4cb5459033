/*
 * Draws a filled bar along the toolbar that marks which of numSteps equal slots is current, and
 * slides it between slots as pages scroll. The inflated layout's scroll indicator child is kept
 * transparent and serves only as a template: its background colour and its top and bottom bounds
 * shape the rectangle painted in onDrawForeground. The setters and onLayout recompute both
 * position and width through updateIndicator. setScrollIndicatorProgress moves only the x
 * position, which holds until the next recompute.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.Helpers

internal class ToolbarScrollIndicator : RelativeLayout {

    /**
     * Setting this always recomputes and redraws, even when the value is unchanged.
     */
    var numSteps: Int = 0
        set(value) {
            field = value
            updateIndicator()
            invalidate()
        }

    /**
     * Only a changed value triggers a recompute, so setting the same step again does not undo a
     * position set by setScrollIndicatorProgress.
     */
    var currentStep: Int = 0
        set(value) {
            if (field != value) {
                field = value
                updateIndicator()
                invalidate()
            }
        }

    /**
     * Left edge and width, in pixels, of the bar that onDrawForeground paints.
     */
    private var xIndicator: Int = 0
    private var indicatorWidth: Int = 0
    private val paint = Paint()

    private val scrollIndicator: View

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.m_toolbar_with_scroll_indicator, this)
        // A RelativeLayout skips its own drawing by default, and without this the bar in
        // onDrawForeground would not be painted.
        setWillNotDraw(false)
        scrollIndicator = findViewById(R.id.m_scroll_indicator)
        // The child stays invisible, and only its colour and vertical bounds are used.
        scrollIndicator.alpha = 0f
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.m_toolbar_with_scroll_indicator, this)
        setWillNotDraw(false)
        scrollIndicator = findViewById(R.id.m_scroll_indicator)
        scrollIndicator.alpha = 0f
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.m_toolbar_with_scroll_indicator, this)
        setWillNotDraw(false)
        scrollIndicator = findViewById(R.id.m_scroll_indicator)
        scrollIndicator.alpha = 0f
    }

    /**
     * A bar wider than one slot would overrun the right edge, so each step advances stepSize minus
     * the overflow (indicatorWidth - stepSize) divided by numSteps. With a width of 300, 10 steps
     * and a 60 px bar, stepSize is 30, each step moves 27 px, and step 4 starts at 108. The bar is
     * one slot wide or the pixel size of 30 dp (1.5 × 20), whichever is larger.
     */
    private fun calculateXPositionForStep(step: Int): Float {
        if (numSteps == 0) {
            return 0f
        }

        val stepSize = measuredWidth.toFloat() / numSteps
        val indicatorWidthFillMultiplier = 1.5f
        val indicatorWidth = Math.floor(Math.max(
            stepSize,
            Helpers.convertDpToPixels(context, indicatorWidthFillMultiplier * 20
        )).toDouble()).toFloat()
        val xPosition =
            step * stepSize - (indicatorWidth - stepSize) / numSteps * step

        return xPosition
    }

    /**
     * Width uses the same rule as calculateXPositionForStep, so the painted bar matches the
     * spacing computed there, floored to whole pixels.
     */
    private fun updateIndicator() {
        val stepSize = measuredWidth.toFloat() / numSteps

        xIndicator = calculateXPositionForStep(currentStep).toInt()

        val indicatorWidthFillMultiplier = 1.5f
        indicatorWidth = Math.floor(Math.max(
            stepSize,
            Helpers.convertDpToPixels(context, indicatorWidthFillMultiplier * 20)
        ).toDouble()).toInt()
    }

    override fun onDrawForeground(canvas: Canvas?) {
        super.onDrawForeground(canvas)

        // Falls back to black when the child's background is not a plain colour drawable.
        paint.color = (scrollIndicator.background as? ColorDrawable)?.color ?: Color.BLACK
        paint.style = Paint.Style.FILL

        canvas?.drawRect(
            xIndicator.toFloat(),
            scrollIndicator.top.toFloat(),
            (xIndicator + indicatorWidth).toFloat(),
            scrollIndicator.bottom.toFloat(),
            paint
        )
    }

    /**
     * Sizes are only known after measuring, so values set earlier against a zero width are
     * recalculated here.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateIndicator()
    }

    /**
     * Moves the bar part way between two slots: progress 0 leaves it at the initial slot and 1 at
     * the destination. An index of -1 means that side is absent, and it is inferred as one slot
     * before or after the other side; when both are -1 nothing changes. For example, slots at 108
     * and 135 with progress 0.5 put the bar at 121.
     */
    fun setScrollIndicatorProgress(
        progress: Float,
        lastVisiblePageIndex: Int,
        firstVisiblePageIndex: Int
    ) {
        if (numSteps == 0) {
            return
        }
        if (lastVisiblePageIndex == -1 && firstVisiblePageIndex == -1) {
            return
        }

        var initialIndex = lastVisiblePageIndex
        var destinationIndex = firstVisiblePageIndex
        if (initialIndex == -1) {
            initialIndex = destinationIndex - 1
        }
        if (destinationIndex == -1) {
            destinationIndex = initialIndex + 1
        }

        val initialPosition: Int
        val destinationPosition: Int
        when {
            initialIndex == -1 || destinationIndex == -1 -> when {
                initialIndex == -1 && destinationIndex != -1 -> {
                    initialPosition = destinationIndex - 1
                    destinationPosition = destinationIndex
                }
                destinationIndex == -1 && initialIndex != -1 -> {
                    initialPosition = initialIndex
                    destinationPosition = initialIndex + 1
                }
                else -> {
                    destinationPosition = destinationIndex
                    initialPosition = initialIndex
                }
            }
            else -> {
                initialPosition = initialIndex
                destinationPosition = destinationIndex
            }
        }

        val initialPositionPixel = calculateXPositionForStep(initialPosition)
        val destinationPositionPixel = calculateXPositionForStep(destinationPosition)

        // toInt truncates toward zero, and the bar width is left as it was.
        xIndicator = (initialPositionPixel + progress * (destinationPositionPixel - initialPositionPixel))
            .toInt()

        invalidate()
    }
}
