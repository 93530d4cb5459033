package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName

/**
 * Holds the data required for reading and writing bookmarks from the remote service.
 * @property url The URL to the remote service storing the bookmarks.
 */
internal data class BookmarksConfiguration(@SerializedName("url") val url: String?) {
}
