/*
 * Color parsing that never throws and falls back to black.
 */
package fi.selbenix.common.utils;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Parses an RGB hex string, with or without a leading '#', e.g. "ff8000" or "#FF8000", into an
     * opaque color. Null or malformed input gives black, as the config parser does for colors it
     * cannot read.
     */
    public static int colorFromRGBHexString(String rgbHexString) {
        if (rgbHexString == null) {
            return Color.BLACK;
        }
        String digits = rgbHexString.startsWith("#") ? rgbHexString.substring(1) : rgbHexString;
        // Exactly six digits are accepted, so "#abc" and an eight-digit ARGB value both give
        // black, and the result is always opaque.
        if (digits.length() != 6) {
            return Color.BLACK;
        }
        try {
            return Color.parseColor("#" + digits);
        } catch (IllegalArgumentException e) {
            // Six characters that are not all hex, such as "12345g", make parseColor throw and end
            // up here.
            return Color.BLACK;
        }
    }
}
