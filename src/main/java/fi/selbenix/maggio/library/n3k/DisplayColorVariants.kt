/*
 * Holds a light and a dark ARGB color int and picks one of them for a ColorMode. The companion
 * builds instances that are fully transparent, that use one color for both modes, or that convert
 * a spec ColorVariants through asColorInt.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Color

import androidx.annotation.ColorInt

import fi.selbenix.common.appconfig.n3k.ColorVariants

/**
 * A color in a particular display context, for both light and dark mode
 */
data class DisplayColorVariants(@ColorInt val light: Int, @ColorInt val dark: Int) {
    @ColorInt
    fun color(mode: ColorMode): Int {
        return when (mode) {
            ColorMode.LIGHT -> light
            ColorMode.DARK -> dark
        }
    }

    companion object {
        val clear = DisplayColorVariants(Color.TRANSPARENT, Color.TRANSPARENT)

        /**
         * Both modes get the same value, so color() returns it whatever the mode.
         */
        fun single(@ColorInt color: Int): DisplayColorVariants {
            return DisplayColorVariants(color, color)
        }

        fun specColors(variants: ColorVariants): DisplayColorVariants {
            return DisplayColorVariants(
                light = variants.light.asColorInt,
                dark = variants.dark.asColorInt,
            )
        }
    }
}
