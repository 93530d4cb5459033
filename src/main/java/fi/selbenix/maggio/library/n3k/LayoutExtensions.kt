/*
 * Extension functions map between LayoutRect values and a view's FrameLayout layout params, with
 * leftMargin and topMargin as the origin and the params' width and height as the size. Reads
 * return the stored numbers as they are, while writes convert each value with dpToPixels and
 * truncate it to Int.
 */
package fi.selbenix.maggio.library.n3k

import android.view.View
import android.widget.FrameLayout

/** The bounds needed by this view. Width and height only. */
fun View.bounds(): LayoutRect {
	// Views without FrameLayout params report a size of 0 by 0.
	val params = layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(0,0)
	return LayoutRect(0.0,0.0,params.width.toDouble(), params.height.toDouble())
}

/** The bounds and location from this view's layout params. Meaning top-leading corner and bounds */
var View.frame: LayoutRect
	get() {
		val params = layoutParams as? FrameLayout.LayoutParams ?: return LayoutRect.zero
		val leftPixels = params.leftMargin.toDouble()
		val topPixels = params.topMargin.toDouble()
		val widthPixels = params.width.toDouble()
		val heightPixels = params.height.toDouble()
		return LayoutRect(leftPixels, topPixels, widthPixels, heightPixels)
	}
	set(value): Unit = with(layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(0,0)) {
		leftMargin = value.x.dpToPixels().toInt()
		topMargin = value.y.dpToPixels().toInt()
		width = value.width.dpToPixels().toInt()
		height = value.height.dpToPixels().toInt()
		layoutParams = this
	}

/**
 * Moves only the origin; the width and height stay as they were.
 */
fun View.setOrigin(point: LayoutPoint): Unit = with(layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(0,0)) {
	leftMargin = point.x.dpToPixels().toInt()
	topMargin = point.y.dpToPixels().toInt()
	layoutParams = this
}

fun View.setFrame(x: Double, y: Double, width: Double, height: Double): Unit = with(layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(0,0)) {
	leftMargin = x.dpToPixels().toInt()
	topMargin = y.dpToPixels().toInt()
	this.width = width.dpToPixels().toInt()
	this.height = height.dpToPixels().toInt()
	layoutParams = this
}
