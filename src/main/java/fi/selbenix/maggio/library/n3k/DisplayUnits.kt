/*
 * Reads the density from Resources.getSystem() on every call, so conversions use the device's
 * display metrics rather than any Context's configuration.
 */
package fi.selbenix.maggio.library.n3k

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup

/**
 * Layout values are in points (density-independent pixels); views are sized in pixels. Both
 * conversions use the display density, e.g. 10 points are 30 pixels at density 3.
 */
private val density: Double
    get() = Resources.getSystem().displayMetrics.density.toDouble()

fun Number.dpToPixels(): Double = toDouble() * density

/**
 * JvmName gives Java callers the distinct name dpToPixelsOf, alongside the extension, which
 * compiles as dpToPixels.
 */
@JvmName("dpToPixelsOf")
fun dpToPixels(points: Double): Double = points.dpToPixels()

fun Number.pxToPoints(): Double = toDouble() / density

@JvmName("pxToPointsOf")
fun pxToPoints(pixels: Double): Double = pixels.pxToPoints()

/**
 * Detaches the view from its parent; a view without a parent is left as it is.
 */
fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}
