/*
 * Reads the device's display size and loads cover images through the shared Picasso instance. The
 * display helpers query the default display from the window service. maximumSizeForCoverThumbnail
 * turns an image size into a smaller size with the same aspect ratio. The loaders build scaled
 * URLs with ScaledImageUrlProvider in STRETCH mode and pass them to Picasso inside success on
 * PicassoHolder.picasso.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.graphics.drawable.InsetDrawable
import android.view.WindowManager
import android.widget.ImageView
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.rx.success
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.maggio.reader.util.DisplayResolution

object ImageLoading {
/**
 * Default thumbnail width in dp; maximumSizeForCoverThumbnail converts it to pixels before
 * scaling.
 */
const val MAX_THUMBNAIL_WIDTH: Int = 200

@JvmStatic
fun displaySize(context: Context): IntSize {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    val point = Point()
    // getRealSize gives the full physical display size in pixels, including the area taken by
    // system bars.
    display.getRealSize(point)
    return IntSize(point.x, point.y)
}

@JvmStatic
fun displayResolution(context: Context): DisplayResolution {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    return DisplayResolution(display, context)
}

@JvmStatic
fun displaySizeDP(context: Context): IntSize {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    val point = Point()
    display.getRealSize(point)
    val density = context.resources.displayMetrics.density
    // Pixels divided by density give dp, and toInt truncates: 1080 px at density 2.625 gives 411
    // dp.
    return IntSize((point.x / density).toInt(), (point.y / density).toInt())
}

@JvmOverloads
@JvmStatic
fun maximumSizeForCoverThumbnail(
    context: Context,
    size: IntSize,
    maximumThumbnailWidth: Int = MAX_THUMBNAIL_WIDTH
): IntSize {
    val coverThumbnailWidth: Int = Helpers.convertDpToPixels(context, maximumThumbnailWidth.toFloat()).toInt()

    // One factor for both sides keeps the aspect ratio. With a 400 px target and a 1000x1500
    // image, the scale is 0.4 and the result is 400x600; images narrower than the target are
    // scaled up.
    val scale: Float = coverThumbnailWidth.toFloat() / size.width

    return IntSize((size.width * scale).toInt(), (size.height * scale).toInt())
}

@JvmStatic
fun loadCoverImages(
    mainCoverSize: IntSize,
    alternateCoverSize: IntSize,
    thumbnailSize: IntSize,
    url: String,
    imageView: ImageView
) {

    val mainUrl: String = ScaledImageUrlProvider.scaledImageUrl(url, mainCoverSize, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
    loadImageWithPlaceholders(mainUrl, imageView)

    val alternateUrl: String = ScaledImageUrlProvider.scaledImageUrl(url, alternateCoverSize, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
    // Only the main size is shown in the view. Picasso's fetch loads the alternate and thumbnail
    // URLs with no target, which only fills its cache for later loads.
    PicassoHolder.picasso.success { it.load(alternateUrl).fetch() }

    val thumbnailUrl: String = ScaledImageUrlProvider.scaledImageUrl(url, thumbnailSize, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
    PicassoHolder.picasso.success { it.load(thumbnailUrl).fetch() }
}

@JvmStatic
fun loadImageWithPlaceholders(url: String, imageView: ImageView) {
    PicassoHolder.picasso.success {
        it.load(url)
            .placeholder(R.drawable.image_loading_indicator)
            .error(R.drawable.image_loading_error)
            .into(imageView, null)
    }
}

@JvmStatic
fun loadImageWithPlaceholders(resources: Resources,
                              url: String,
                              size: IntSize,
                              imageView: ImageView) {
    val indicatorDrawable = resources.getDrawable(R.drawable.image_loading_indicator, null)
    // The indicator is centred by insetting it by half the free space on each side. A 48x48
    // indicator in a 400x600 size gets 176 px left and right and 276 px top and bottom.
    val indicatorHorizontalMarginStart = size.width / 2 - indicatorDrawable.intrinsicWidth / 2
    val indicatorVerticalMarginTop = size.height / 2 - indicatorDrawable.intrinsicHeight / 2
    val indicatorHorizontalMarginEnd = size.width / 2 - indicatorDrawable.intrinsicWidth / 2
    val indicatorVerticalMarginBottom = size.height / 2 - indicatorDrawable.intrinsicHeight / 2
    val insetDrawable = InsetDrawable(
        indicatorDrawable,
        indicatorHorizontalMarginStart,
        indicatorVerticalMarginTop,
        indicatorHorizontalMarginEnd,
        indicatorVerticalMarginBottom
    )
    PicassoHolder.picasso.success {
        it.load(url)
            .placeholder(insetDrawable)
            .error(R.drawable.image_loading_error)
            .into(imageView, null)
    }
}
}
