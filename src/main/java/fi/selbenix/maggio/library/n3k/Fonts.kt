/*
 * Resolves a family name, style, weight and size into a FontDescriptor. Three reserved names map
 * to the platform sans-serif typeface. Any other name is looked up in the configured families, and
 * its source file is loaded from the current asset pack. One concurrent cache holds typefaces from
 * both paths.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface
import android.os.Build
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.FontFamily
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.TextStyleValue
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import java.io.File
import java.util.concurrent.ConcurrentHashMap

data class Fonts(val families: List<FontFamily>) {

    /**
     * Map shared by asset-pack and system typefaces, so repeated lookups reuse one instance.
     */
    private val typefaceCache = ConcurrentHashMap<TypefaceKey, Typeface>()

    // Only typefaces loaded from the asset pack are cached; the fallback is created anew each time
    private fun createTypeface(key: TypefaceKey): Typeface =
        typefaceCache[key] ?: AssetPackHolder.assetPack?.fontFile(key.name)?.let<File, Typeface> {
            Typeface.createFromFile(it).also {
                typefaceCache[key] = it
            }
        } ?: run {
            Log.error("unable to load font file with name: $key")
            Typeface.create(key.name, Typeface.NORMAL)
        }

    private fun systemFont(
        typeface: Typeface,
        styleFlags: Int,
        weight: Int,
        size: Double
    ) = FontDescriptor(systemTypeface(typeface, styleFlags, weight), size)

    private fun systemTypeface(typeface: Typeface, styleFlags: Int, weight: Int): Typeface {
        val italic = (styleFlags and Typeface.ITALIC) != 0
        val key = TypefaceKey("sans-serif", weight, if (italic) FontStyle.ITALIC else FontStyle.NORMAL)
        typefaceCache[key]?.also { return it }
        val result =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // Before Android P only regular and bold exist, so any weight above 500 counts as
                // bold: weight 600 with the italic flag gives BOLD_ITALIC, and weight 500 gives
                // NORMAL.
                val bold = weight > 500
                var style = Typeface.NORMAL
                if (italic && bold) {
                    style =  Typeface.BOLD_ITALIC
                } else if (italic) {
                    style = Typeface.ITALIC
                } else if (bold) {
                    style = Typeface.BOLD
                }
                Typeface.create("sans-serif", style)
            } else {
                // From Android P the exact numeric weight is passed on, so 300 and 400 give
                // distinct typefaces.
                Typeface.create(typeface, weight, italic)
            }
        typefaceCache[key] = result
        return result
    }

    fun fontDescriptor(
        textStyleValue: TextStyleValue, size: Double
    ) = fontDescriptor(textStyleValue.family, textStyleValue.style, textStyleValue.weight, size)

    fun fontDescriptor(
        family: String,
        style: FontStyle,
        weight: Int,
        size: Double
    ): FontDescriptor? {
        // Reserved names skip the configured families and ignore style; only the italic flag and
        // weight pick the system variant.
        when (family) {
            "system" -> return systemFont(Typeface.DEFAULT, Typeface.NORMAL, weight, size)
            "system-italic" -> return systemFont(Typeface.DEFAULT, Typeface.ITALIC, weight, size)
            "system-monospaced-digits" -> return systemFont(Typeface.MONOSPACE, Typeface.NORMAL, weight, size)
        }
        val family: FontFamily? = families.firstOrNull { it.familyName == family }
        family?.let {
            // Only an exact style and weight match is accepted; weight 500 with only 400 and 700
            // sources falls through to null.
            family.sources.firstOrNull { it.style == style && it.weight == weight }?.let {
                val typeface = createTypeface(TypefaceKey(it.file, it.weight, it.style))
                return FontDescriptor(typeface, size)
            }
        }
        // Null means the family is unknown or has no matching source, so callers supply their own
        // fallback.
        return null
    }

    companion object {
        const val textSizeMultiplierName = "textSizeMultiplier"

        fun make(spec: LayoutSpecification) = Fonts(spec.fonts)
    }
}
