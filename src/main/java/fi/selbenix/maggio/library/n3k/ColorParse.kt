/*
 * Parses a hex color string into a Color whose components range from 0.0 to 1.0, picking the
 * format from the string's length. Lengths 3 and 4 are short forms, and 6 and 8 are full forms;
 * the 4- and 8-character forms also carry alpha.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.Color

fun parseColor(input: String): Color? {
	// Any other length returns null immediately, without logging.
	return when (input.length) {
		3 -> parse3Color(input)
		4 -> parse4Color(input)
		6 -> parse6Color(input)
		8 -> parse8Color(input)
		else -> null
	}
}

/**
 * CSS 3-character color, such as `#f90`
 */
fun parse3Color(input: String): Color? {
	try {
		require(input.length == 3)
		val rHex = input.substring(0..0).toInt(16)
		val gHex = input.substring(1..1).toInt(16)
		val bHex = input.substring(2..2).toInt(16)
		// Each short digit is repeated to make a full byte, so f becomes 15*16+15 = 255, giving
		// 1.0, and 9 becomes 153, giving 0.6.
		val r = (rHex * 16.0 + rHex) / 255.0
		val g = (gHex * 16.0 + gHex) / 255.0
		val b = (bHex * 16.0 + bHex) / 255.0
		return Color(
			red = r,
			green = g,
			blue = b,
			alpha = 1.0
		)
	} catch (ex: Exception) {
		// This catches the length check and any non-hex character, which makes toInt(16) throw;
		// the function then returns null instead of throwing.
		Log.warn("Failed to parse color input", ex)
		return null
	}
}

/**
 * CSS 4-character color, such as `#f90f` including alpha
 */
fun parse4Color(input: String): Color? {
	try {
		require(input.length == 4)
		val rHex = input.substring(0..0).toInt(16)
		val gHex = input.substring(1..1).toInt(16)
		val bHex = input.substring(2..2).toInt(16)
		// The fourth digit is the alpha, which is widened the same way as the color digits.
		val aHex = input.substring(3..3).toInt(16)
		val r = (rHex * 16.0 + rHex) / 255.0
		val g = (gHex * 16.0 + gHex) / 255.0
		val b = (bHex * 16.0 + bHex) / 255.0
		val a = (aHex * 16.0 + aHex) / 255.0
		return Color(
			red = r,
			green = g,
			blue = b,
			alpha = a
		)
	} catch (ex: Exception) {
		Log.warn("Failed to parse color input", ex)
		return null
	}
}

/**
 * CSS 6-character color, such as `#ff9900`
 */
fun parse6Color(input: String): Color? {
	try {
		require(input.length == 6)
		val rHex = input.substring(0..1).toInt(16)
		val gHex = input.substring(2..3).toInt(16)
		// Each two-digit pair is one byte, so "ff9900" gives 255, 153 and 0, or red 1.0, green 0.6
		// and blue 0.0.
		val bHex = input.substring(4..5).toInt(16)
		return Color(
			red = rHex / 255.0,
			green = gHex / 255.0,
			blue = bHex / 255.0,
			alpha = 1.0
		)
	} catch (ex: Exception) {
		Log.warn("Failed to parse color input", ex)
		return null
	}
}

/**
 * CSS 8-character color, such as `#ff9900ff` including alpha
 */
fun parse8Color(input: String): Color? {
	try {
		require(input.length == 8)
		val rHex = input.substring(0..1).toInt(16)
		val gHex = input.substring(2..3).toInt(16)
		val bHex = input.substring(4..5).toInt(16)
		// The last pair is alpha, so "ff990080" gets alpha 128/255, about 0.5.
		val aHex = input.substring(6..7).toInt(16)
		return Color(
			red = rHex / 255.0,
			green = gHex / 255.0,
			blue = bHex / 255.0,
			alpha = aHex / 255.0
		)
	} catch (ex: Exception) {
		Log.warn("Failed to parse color input", ex)
		return null
	}
}
