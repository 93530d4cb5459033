/*
 * Converts sizes to points: PT passes through, PX is divided by screenScale and SP is multiplied
 * by textScale.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.SizeUnit

data class ValueScaler(
    val screenScale: Double,
    val textScale: Double
) {
    fun scale(valueUnit: ValueUnit): Double {
        return this.scale(valueUnit.value, valueUnit.unit)
    }

    fun scale(value: Double, unit: SizeUnit): Double {
        // With screenScale 2 and textScale 1.5, 30 PX gives 15 and 10 SP gives 15.
        return when (unit) {
            SizeUnit.PT -> value
            SizeUnit.PX -> scalePixels(value)
            SizeUnit.SP -> scaleSP(value)
        }
    }

    fun scalePixels(pixels: Double): Double {
        return pixels / screenScale
    }

    fun scaleSP(pixels: Double): Double {
        return pixels * textScale
    }

    /**
     * Both scales multiply here, so with those scales 10 gives 30.
     */
    fun scaleTextSizeToPixels(sp: Double): Double {
        return sp * screenScale * textScale
    }
}
