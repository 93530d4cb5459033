/*
 * Resolves font names to Typeface objects. Names that start with "default" map to built-in system
 * faces. Any other name is loaded from the current asset pack's font file and kept in a
 * process-wide cache keyed by name. When no asset pack or file is found, an error is logged and a
 * system family of that name is requested instead. These fallbacks are not cached, so each later
 * request retries the load.
 */
package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Typeface
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import java.util.HashMap

/**
 * Shared by all calls for the life of the process, and entries are never removed.
 */
private val typeFaceCache = HashMap<String, Typeface>()

object TypefaceFactory {

public fun createTypeFace(fontName: String): Typeface {
    val cachedTypeface = typeFaceCache[fontName]
    if(cachedTypeface != null) {
        return cachedTypeface
    }
    val assetPackHolder = AssetPackHolder.assetPack
    if(assetPackHolder != null) {
        val fontFile = assetPackHolder.fontFile(fontName)
        if(fontFile != null) {
            val newTypeface = Typeface.createFromFile(fontFile)
            typeFaceCache[fontName] = newTypeface
            return newTypeface
        }
    }
    Log.error("unable to load font file with name: $fontName")
    return Typeface.create(fontName, Typeface.NORMAL);
}

// Unrecognised names, including other "default-" variants, fall back to Typeface.DEFAULT.
public fun defaultTypefaceFromName(fontName: String): Typeface =
        when (fontName) {
            "system" -> Typeface.DEFAULT
            "default" -> Typeface.DEFAULT
            "default-bold" -> Typeface.DEFAULT_BOLD
            "default-light" -> Typeface.create("sans-serif-light", Typeface.NORMAL);
            "default-thin" -> Typeface.create("sans-serif-thin", Typeface.NORMAL);
            "system-monospaced-digits" -> Typeface.MONOSPACE
            "system-italic" -> Typeface.create("sans-serif", Typeface.ITALIC)
            "default-monospaced-digits" -> Typeface.MONOSPACE
            else -> Typeface.DEFAULT
        }

// Only the "default" prefix selects the built-in mapping, so names such as "system" or
// "system-italic" go to createTypeFace.
public fun typefaceFromName(fontName: String): Typeface =
        if (isDefaultFontName((fontName))) {
            defaultTypefaceFromName(fontName)
        } else {
            createTypeFace(fontName)
        }

internal fun isDefaultFontName(fontName: String): Boolean {
    return fontName.startsWith("default")
}
}
