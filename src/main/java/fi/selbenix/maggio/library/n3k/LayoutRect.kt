/*
 * A mutable rectangle in dp, held as a top-left origin plus a width and height, which also serves
 * as its own LayoutPoint. Edges, insets, unions and moves return new copies, while the pixel
 * conversions pass each edge through dpToPixels before truncating it to Int.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Rect
import kotlin.math.max
import kotlin.math.min

data class LayoutRect(
		/** Location using a top-left origin */
		override var x: Double,
		/** Location using a top-left origin */
		override var y: Double,
		var width: Double,
		var height: Double,
): LayoutPoint {

	companion object {
		fun make(x: Double, y: Double, size: Size): LayoutRect {
			return LayoutRect(x, y, size.width, size.height)
		}

		/**
		 * A point is a zero-size rect, so it works anywhere a LayoutPoint is wanted.
		 */
		fun point(x: Double, y: Double): LayoutPoint {
			return LayoutRect(x, y, 0.0, 0.0)
		}

		val zero: LayoutRect by lazy { LayoutRect(0.0,0.0,0.0,0.0) }
	}

	val maxX: Double get() = x + width
	val maxY: Double get() = y + height
	val midX: Double get() = x + width/2.0
	val midY: Double get() = y + height/2.0

	val origin: LayoutPoint get() = this
	val size: LayoutSize get() = LayoutSize(width, height)

	val sizeInPixels: LayoutSize get() = LayoutSize(width.dpToPixels(), height.dpToPixels())

	/**
	 * Edges are inclusive: with x 0 and width 10, both 0 and 10 pass.
	 */
	fun contains(point: LayoutPoint): Boolean {
		return point.x >= x && point.y >= y && point.x <= (x + width) && point.y <= (y + height)
	}

	/**
	 * Negative sizes are kept: a width of 10 with left and right insets of 6 gives -2.
	 */
	fun inset(insets: EdgeInsets): LayoutRect {
		return copy(x = x + insets.left,
			y = y + insets.top,
			width = width - insets.left - insets.right,
			height = height - insets.top - insets.bottom)
	}

	fun toAndroidRectInPixels(): Rect {
		return Rect(x.dpToPixels().toInt(),
			y.dpToPixels().toInt(),
			(x + width).dpToPixels().toInt(),
			(y + height).dpToPixels().toInt())
	}

	/**
	 * Writes into the given rect instead of allocating a new one.
	 */
	fun toAndroidRectInPixels(rect: Rect) {
		rect.set(
			x.dpToPixels().toInt(),
			y.dpToPixels().toInt(),
			(x + width).dpToPixels().toInt(),
			(y + height).dpToPixels().toInt()
		)
	}

	/**
	 * Example: (0,0,10,10) union (5,5,10,10) gives (0,0,15,15).
	 */
	infix fun union(other: LayoutRect): LayoutRect {
		val nx = min(this.x, other.x)
		val ny = min(this.y, other.y)
		val mx = max(this.maxX, other.maxX)
		val my = max(this.maxY, other.maxY)
		return LayoutRect(nx, ny, mx-nx, my-ny)
	}

	fun withHeight(newHeight: Double): LayoutRect {
		return copy(height = newHeight)
	}

	fun withWidth(newWidth: Double): LayoutRect {
		return copy(width = newWidth)
	}

	override fun toString(): String {
		return "($x, $y - $width, $height)"
	}

	override fun moving(dx: Double, dy: Double): LayoutRect {
		return copy(x = x + dx, y = y + dy)
	}
}
