/*
 * Pairs a font descriptor with one set of Android Paint font metrics.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint

data class MeasuredFontDescriptor(
    val fontDescriptor: FontDescriptor,
    val metrics: Paint.FontMetrics,
)
