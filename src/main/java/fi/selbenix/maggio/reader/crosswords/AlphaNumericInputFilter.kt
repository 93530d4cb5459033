/*
 * Removes every character that is not a letter or digit from each insertion, looking only at the
 * range start until end of source.
 */
package fi.selbenix.maggio.reader.crosswords

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets only letters and digits into a crossword box; any other typed character is dropped.
 */
class AlphaNumericInputFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val kept = StringBuilder()
        // Example: typing "a-1" keeps "a1", 2 of 3 characters, so the shorter text replaces the
        // insertion.
        for (i in start until end) {
            if (Character.isLetterOrDigit(source[i])) {
                kept.append(source[i])
            }
        }
        // null keeps the source unchanged when nothing was dropped.
        return if (kept.length == end - start) null else kept
    }
}
