package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextSide

/**
 * The horizontal alignment of a text item is the alignment of its text style.
 */
typealias HorizontalAlignment = TextAlignment

/**
 * The side a text item's lines start from: TextAlignment.side folds justified text to the centre.
 */
typealias HorizontalAlignmentSide = TextSide
