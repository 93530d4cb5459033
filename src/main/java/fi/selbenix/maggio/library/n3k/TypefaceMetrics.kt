/*
 * Builds Android font metrics from a font descriptor's typeface and size on first request, then
 * reuses them from a thread-safe map.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import java.util.concurrent.ConcurrentHashMap

// Caches the font metrics computed for each font descriptor
class TypefaceMetrics {
    private val cache = ConcurrentHashMap<FontDescriptor, Paint.FontMetrics>()

    fun metricsForFontDescriptor(descriptor: FontDescriptor): Paint.FontMetrics {
        // If several threads miss at once, each computes and stores its own metrics.
        cache[descriptor]?.let {
            return it
        }

        val paint = Paint()
        paint.typeface = descriptor.typeface
        paint.textSize = descriptor.size.toFloat()
        val metrics = paint.fontMetrics

        cache[descriptor] = metrics

        return metrics
    }
}
