package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName

import java.net.URL

/**
 * Encapsulates all the data about an individual bookmark.
 * @property description The description text of the bookmark.
 * @property issueUuid The unique identifier for the issue to which the bookmark belongs.
 * @property pageNumber The page number to which the bookmark points within the issue.
 * @property thumbnailUrl The URL, if any, to a thumbnail for the issue.
 */
internal data class Bookmark(@SerializedName("description") val description: String,
                        @SerializedName("issue_uuid") val issueUuid: String,
                        @SerializedName("page_number") val pageNumber: Int,
                        @SerializedName("thumbnail_url") val thumbnailUrl: URL?) {
    /**
     * Identity is only the issue and page. Two bookmarks that differ only in description or
     * thumbnail are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is Bookmark) {
            return false
        }

        return issueUuid == other.issueUuid &&
                pageNumber == other.pageNumber
    }

    // Must use the same fields as equals
    override fun hashCode(): Int {
        // Example: for an issueUuid whose hash is 10 and page 3, this gives 10*31+3 = 313.
        // Overflow wraps around silently.
        return issueUuid.hashCode() * 31 + pageNumber
    }
}
