package fi.selbenix.maggio.library.n3k

/**
 * Remember where columns were last picked from. Used for consecutively picking columns.
 */
data class ColumnPick(
	/**
	 * `index` is the next index to pick
	 */
	val index: Int,
	/**
	 * `newRow` describes if the next pick should pick from index 0 of a new row.
	 */
	val newRow: Boolean
) {
	companion object {
		/**
		 * Starts at index 0 and, with newRow true, begins on a new row.
		 */
		val starting: ColumnPick by lazy { ColumnPick(index = 0, newRow = true) }
	}
}
