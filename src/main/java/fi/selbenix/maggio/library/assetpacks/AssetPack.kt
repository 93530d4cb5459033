package fi.selbenix.maggio.library.assetpacks

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics

import fi.selbenix.common.Helpers

import java.io.File
import java.util.concurrent.Executor

import kotlin.math.ceil

import org.apache.commons.io.FilenameUtils

/**
 * Gives [File] handle access by file name to the assets of an asset pack stored in [assetsDir].
 *
 * Image variants for display densities are named like `imageName@2x.png` and `imageName@3x.png`.
 * A single asset with no annotation is considered the default @1x.
 */
public class AssetPack(val assetsDir : String,
                       private val drawableTargetDensity : DisplayMetrics,
                       private val displayDpiScale : Float,
                       private val mainThreadExecutor: Executor,
                       private val backgroundExecutor: Executor) {

    /**
     * Looks for the TrueType file first, then OpenType; returns null when neither exists in the
     * assets directory.
     */
    fun fontFile(fontName : String) : File? =
        listOf(".ttf", ".otf").map { File(assetsDir, "$fontName$it") }.firstOrNull { it.exists() }

    private fun fileSuffixForDpiScale(scale : Int) : String =
        if (scale == 1) "" else "@${scale}x"

    /**
     * Get a file from assets, or null if it doesn't exist.
     */
    public fun getFile(fileName : String) : File? =
        File(assetsDir, fileName).takeIf { it.exists() }

    /**
     * Get the absolute path of a file in assets, or null if it doesn't exist.
     */
    public fun getFilePath(fileName : String) : String? =
        getFile(fileName)?.absolutePath

    /**
     * Load a drawable asset file, corresponding to [fileName], and with the most appropriate
     * file based on [fileName] and current display DPI.
     */
    public fun getDrawable(fileName : String) : Drawable? {
        val file = loadImageFile(fileName)
        // Returns null instead of letting createFromPath fail on a missing file.
        if (!file.exists()) return null

        val drawable = Drawable.createFromPath(file.path)
        if (drawable is BitmapDrawable) {
            // Set target density if drawable is a BitmapDrawable so that it gets rendered at correct size
            drawable.setTargetDensity(drawableTargetDensity)
        }
        return drawable
    }

    /**
     * Load a drawable asynchronously, corresponding to [fileName], with the most appropriate
     * file based on [fileName] and current DPI. The drawable is loaded on the background executor
     * and passed to [completion] on the main thread.
     */
    public fun getDrawable(fileName : String, completion : (drawable : Drawable?) -> Unit) {
        // The file search and decode run on the background executor; only the completion call is
        // moved to the main thread.
        backgroundExecutor.execute {
            val drawable = getDrawable(fileName)

            mainThreadExecutor.execute {
                completion(drawable)
            }
        }
    }

    /**
     * Get the contents of a file from the assets directory, or null if it doesn't exist.
     */
    public fun getDataFile(fileName : String) : ByteArray? {
        val file = File(assetsDir, fileName)
        if (!file.exists()) return null

        // Reads the whole file into memory at once.
        return file.readBytes()
    }

    /**
     * Finds the best possible image for current DPI, matching the given file name and optimal file suffix.
     *
     * In the order of priority:
     * 1. Exact match of fileName@__scale__x
     * 2. Match of any file in the directory named fileName@__scale__x with any extension
     * 3. Match of @3x image
     * 4. Match of fileName without any suffix
     * 5. Fallback: use the exact fileName without any checks
     */
    private fun loadImageFile(fileName: String) : File {
        // Rounds the display scale up and keeps it within 1..3, so 1.5 becomes 2 and 3.5 becomes
        // 3; a lower scale is never chosen when a sharper image exists.
        val imageScale = Helpers.clamp(ceil(displayDpiScale).toInt(), 1, 3)
        val suffix = fileSuffixForDpiScale(imageScale)

        // The walk searches compare file names only, so any directory part of fileName is dropped
        // here, as is the extension; "icons/logo.png" gives "logo".
        val baseName = FilenameUtils.getBaseName(fileName)
        val nameWithoutExt = FilenameUtils.removeExtension(fileName)
        val startOfExtension = FilenameUtils.indexOfExtension(fileName)
        // Extension without the dot, or empty when fileName has none; "logo.png" gives "png".
        val extension = if (startOfExtension != -1) fileName.substring(startOfExtension + 1) else ""

        fun fileLazy() : File {
            return if (extension.isNotBlank()) {
                File("${nameWithoutExt}${suffix}.$extension")
            } else {
                File("${nameWithoutExt}${suffix}")
            }
        }
        val file = File(assetsDir, fileLazy().path)
        if (file.exists()) {
            return file
        }
        // walk() descends recursively from the parent directory, so a match in a subdirectory can
        // also be returned, and the first match in walk order wins.
        var foundFile = file.parentFile.walk().find { FilenameUtils.removeExtension(it.name) == "${baseName}${suffix}" }
        if (foundFile != null && foundFile.exists()) {
            return foundFile
        }
        // Falls back to the highest density variant, which the drawable's target density later
        // scales down.
        foundFile = file.parentFile.walk().find { FilenameUtils.removeExtension(it.name) == "${baseName}@3x" }
        if (foundFile != null && foundFile.exists()) {
            return foundFile
        }
        foundFile = null
        // The last search matches baseName with any extension stripped, so a file named exactly
        // baseName also matches.
        file.parentFile.walk().find {  it ->
            FilenameUtils.removeExtension(it.name) == baseName }?.let { it ->
            foundFile = it
        }
        if (foundFile != null && foundFile!!.exists()) {
            return foundFile!!
        }
        // This file may not exist; callers must check exists() before using it.
        return File(assetsDir, fileName)
    }
}
