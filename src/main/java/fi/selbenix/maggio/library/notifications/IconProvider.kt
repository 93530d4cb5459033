/*
 * Turns the application icon into a Bitmap. A BitmapDrawable's own bitmap is reused as is; any
 * other drawable is rendered onto a new ARGB_8888 bitmap of its intrinsic size. The conversion
 * runs inside tryCatch.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import fi.selbenix.common.tryCatch

private fun Drawable.bitmapFromDrawable(): Bitmap {
    // createBitmap throws for non-positive sizes, such as the -1 that drawables without an
    // intrinsic size report.
    val bitmap: Bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // The bounds cover the whole canvas, so the drawable fills the bitmap rather than drawing at
    // its previous bounds.
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap
}

/**
 * The application icon as a bitmap, for use as the notification's large icon.
 */
fun largeNotificationIcon(context: Context) = context.packageManager.getApplicationIcon(context.packageName)
    .let { icon ->
        tryCatch {
            if (icon is BitmapDrawable) icon.bitmap
            else icon.bitmapFromDrawable()
        }
    }
