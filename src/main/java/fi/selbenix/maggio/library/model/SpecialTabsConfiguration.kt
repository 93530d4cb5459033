/*
 * Holds pinning values for the bookmarks, downloads and settings tabs, plus the identifiers those
 * special tabs use.
 */
package fi.selbenix.maggio.library.model

class SpecialTabsConfiguration(val bookmarksPinning: Int, val downloadsPinning: Int,
   val settingsPinning: Int) {

   companion object {
	   const val BOOKMARKS = "_bookmarks_"
	   const val DOWNLOADS = "_downloads_"
	   const val SETTINGS = "_settings_"
   }
}
