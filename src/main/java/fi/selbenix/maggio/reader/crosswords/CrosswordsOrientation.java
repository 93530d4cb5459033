/*
 * Names the two directions a crossword entry can run: vertical or horizontal.
 */
package fi.selbenix.maggio.reader.crosswords;

public enum CrosswordsOrientation
{
    VERTICAL,
    HORIZONTAL
}
