package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import java.net.URL

/**
 * Holds the [BookmarksProvider] instance for the whole application
 *
 * This will allow us to keep track of the bookmarks that are being added and removed
 * in different parts of the application as we ask for states
 */
internal object BookmarksProviderHolder {
    /**
     * Single shared instance, so pending adds and removes made in one screen are visible to
     * others.
     */
    private var bookmarksProvider: BookmarksProvider? = null

    /**
     * Returns null until configure has been called.
     */
    fun bookmarksProvider(): BookmarksProvider? = bookmarksProvider

    fun configure(
        url: URL,
        downloadQueue: IUrlDownloadQueue,
        preferences: SharedPreferences,
        userProfile: UserProfile,
        authorizationTokenRefresher: AuthorizationTokenRefresher
    ) {
        // Each call builds a new provider, dropping the previous one's pending edits and in-memory
        // ETag.
        bookmarksProvider = BookmarksProvider(url, downloadQueue, preferences, userProfile, authorizationTokenRefresher)
    }
}
