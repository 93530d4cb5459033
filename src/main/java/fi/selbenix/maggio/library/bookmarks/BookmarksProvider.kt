/*
 * Keeps one user's bookmark list in sync with a backend endpoint, caching the last server list in
 * SharedPreferences and overlaying edits that are still in flight. Adds and removes go out as POST
 * and DELETE requests through the download queue. While any edit is pending, editRequestsCount
 * stays above zero, so refresh() does nothing, load results are discarded, and getLastBookmarks()
 * merges the pending sets into the cached list. Each request that gets a 403 asks the token
 * refresher for a new token and calls the same method again if that succeeds.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import java.net.URL
import java.nio.charset.Charset

/**
 * Ask bookmarks from the backend server.
 *
 * reads/writes a list of [Bookmark]s per user from/to backend server.
 */
internal class BookmarksProvider(
    private val url: URL,
    private val downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences,
    private val userProfile: UserProfile,
    private val authorizationTokenRefresher: AuthorizationTokenRefresher
) : BookmarksGateway {
    /**
     * Last list parsed from the server or restored from preferences; null until either source has
     * produced one.
     */
    private var _lastBookmarks: List<Bookmark>? = null
    /**
     * ETag of the last successfully parsed response, sent as If-None-Match on the next load.
     */
    private var eTag: String? = null
    /**
     * Callback of the most recent load() call, assigned before its request is queued; a newer
     * load() replaces it, so an older request's listener reports to the newer callback.
     */
    private lateinit var completion: (List<Bookmark>?) -> Unit
    /**
     * Holds the same instances that the add listeners remove; getLastBookmarks() shows them ahead
     * of the cached list.
     */
    private var bookmarksBeingAdded: MutableList<Bookmark> = mutableListOf()
    /**
     * Entries are matched against cached bookmarks with contains(), so hiding them depends on
     * Bookmark's equality.
     */
    private var bookmarksBeingRemoved: MutableList<Bookmark> = mutableListOf()
    /**
     * Number of edit requests queued but not yet completed; raised before queueing and lowered
     * first thing in each edit listener.
     */
    private var editRequestsCount: Int = 0

    /**
     * Restores the persisted list so getLastBookmarks() and isPageBookmarked() have data before
     * the first load finishes.
     */
    init {
        loadPersistedBookmarks()
    }

    /**
     * Without a token, the error is logged and the request is still returned, just without an
     * Authorization header.
     */
    private fun createDownload(): URLDownload {
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        val token = userProfile.authorization
        if (token != null) {
            download.setRequestHeader("Authorization", token)
        } else {
            Log.error("Authorization token is needed to access bookmarks endpoint")
        }
        return download
    }

    data class BookmarksResponse(
        @SerializedName("bookmarks") val bookmarks: List<Bookmark>
    )

    private fun loadPersistedBookmarks() {
        val type = object : TypeToken<List<Bookmark>>() {}.type
        val bookmarksJson = preferences.getString("saved_bookmarks", null)
        /**
         * Gson returns null for a null JSON string, so with nothing saved _lastBookmarks stays
         * null.
         */
        _lastBookmarks = Gson().fromJson(bookmarksJson, type)
    }

    private fun persistBookmarks() {
        preferences.edit().putString("saved_bookmarks", Gson().toJson(_lastBookmarks)).apply()
    }

    override fun addBookmark(
        pageNumber: Int,
        title: String,
        issueUuid: String,
        completion: BookmarksGateway.BookmarksGatewayCallback
    ) {
        val download = createDownload()
        download.requestMethod = URLDownload.RequestMethod.POST
        download.contentType = "application/json"
        val jsonStringBody = Gson().toJson(
            hashMapOf(
                "description" to title,
                "issue_uuid" to issueUuid,
                "page_number" to pageNumber
            )
        )
        download.bytesToUpload = jsonStringBody.toByteArray(Charset.forName("UTF-8"))
        // Placeholder shown by getLastBookmarks() until the request completes; the last field is
        // null because no server value exists yet.
        val bookmark = Bookmark(title, issueUuid, pageNumber, null)

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(d: URLDownload, success: Boolean, exception: Exception?) {
                // Bookkeeping is undone before the status is checked, so a retry after a 403
                // re-adds its own placeholder instead of leaving a stale one.
                editRequestsCount -= 1
                bookmarksBeingAdded.remove(bookmark)
                // Integer division accepts any 2xx status, e.g. 201 / 100 = 2, while 304 / 100 = 3
                // is treated as a failure.
                if (success && d.httpStatusCode / 100 == 2) {
                    // Runs before the callback, and does nothing if other edits are still pending.
                    refresh()
                    completion.onRequestFinished(true)
                } else if (d.httpStatusCode == 403) {
                    authorizationTokenRefresher.refresh { tokenRefreshed ->
                        if (tokenRefreshed) {
                            addBookmark(pageNumber, title, issueUuid, completion)
                        } else {
                            Log.error("Authorization token failed with http status code: ${d.httpStatusCode}")
                            completion.onRequestFinished(false)
                        }
                    }
                } else {
                    completion.onRequestFinished(false)
                }
            }
        })
        // Counted and listed before queueing, so the overlay is already in place when the
        // completion runs.
        editRequestsCount += 1
        bookmarksBeingAdded.add(bookmark)

        downloadQueue.queueDownload(download)
    }

    /**
     * Get last loaded bookmarks.
     *
     * @return  Return merged list of last loaded bookmarks and bookmarks that are currently being added or removed.
     */
    fun getLastBookmarks(): List<Bookmark>? {
        // Fast path returns the cached list object itself, which may be null.
        if (bookmarksBeingAdded.isEmpty() && bookmarksBeingRemoved.isEmpty()) {
            return _lastBookmarks
        }
        // Pending additions come first, then cached entries not being removed. Example: cached [A,
        // B], adding C, removing B gives [C, A]. With no cache this returns a non-null list,
        // possibly empty.
        val pendingBookmarks = mutableListOf<Bookmark>()
        pendingBookmarks.addAll(bookmarksBeingAdded)
        val oldBookmarks = _lastBookmarks
        oldBookmarks?.let { bookmarks ->
            for (bookmark in bookmarks) {
                if (!bookmarksBeingRemoved.contains(bookmark)) {
                    pendingBookmarks.add(bookmark)
                }
            }
        }
        return pendingBookmarks
    }

    override fun isPageBookmarked(pageNumber: Int, issueUuid: String): Boolean {
        // Null only when nothing is cached and no add or remove is pending.
        if (getLastBookmarks() == null) {
            // No bookmarks have been loaded or are pending yet.
            return false
        }
        getLastBookmarks()?.let { bookmarks ->
            for (bookmark in bookmarks) {
                // Matches on issue and page only; the title does not matter.
                if (bookmark.issueUuid == issueUuid && bookmark.pageNumber == pageNumber) {
                    return true
                }
            }
        }
        return false
    }

    fun load(completion: (List<Bookmark>?) -> Unit) {
        this.completion = completion

        val download = createDownload()
        eTag?.let {
            download.setRequestHeader("If-None-Match", it)
        }

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(d: URLDownload, success: Boolean, exception: Exception?) {
                // Ignore this load result if any of the edit requests has not finished.
                if (editRequestsCount > 0) {
                    return
                }
                var parsed: BookmarksResponse? = null
                // Only 200 and 206 are parsed. Any other status leaves the cached list untouched
                // and still reports it below.
                if (success && (d.httpStatusCode == 200 || d.httpStatusCode == 206)) {
                    try {
                        val type = object : TypeToken<BookmarksResponse>() {}.type
                        parsed = Gson().fromJson(d.responseAsUTF8String, type)
                        // The ETag is updated only after parsing has succeeded.
                        eTag = d.etag
                    } catch (e: Exception) {
                        Log.error(e)
                    }
                } else if (d.httpStatusCode == 403) {
                    // Request access token refresh
                    authorizationTokenRefresher.refresh { tokenRefreshed ->
                        // Retry download if token has been refreshed
                        if (tokenRefreshed) {
                            // Retries with the same callback.
                            load(completion)
                        } else {
                            Log.error("Authorization token failed with http status code: ${d.httpStatusCode}")
                            this@BookmarksProvider.completion(getLastBookmarks())
                        }
                    }
                }

                parsed?.let {
                    // The server list replaces the cache completely and is written back to
                    // preferences.
                    _lastBookmarks = it.bookmarks
                    persistBookmarks()
                }

                this@BookmarksProvider.completion(getLastBookmarks())
            }
        })

        downloadQueue.queueDownload(download)
    }

    fun refresh() {
        // Ignore refresh request in case there are edit requests running on background.
        if (editRequestsCount > 0) {
            return
        }

        // The empty callback means a refresh only updates the cache and preferences.
        load { }
    }

    override fun removeBookmark(
        pageNumber: Int,
        issueUuid: String,
        completion: BookmarksGateway.BookmarksGatewayCallback
    ) {
        val download = createDownload()
        download.requestMethod = URLDownload.RequestMethod.DELETE
        download.contentType = "application/json"
        val jsonStringBody = Gson().toJson(
            hashMapOf(
                "deletions" to listOf(
                    hashMapOf(
                        "issue_uuid" to issueUuid,
                        "page_number" to pageNumber
                    )
                )
            )
        )
        download.bytesToUpload = jsonStringBody.toByteArray(Charset.forName("UTF-8"))
        // The empty title and null last field make this a lookup key; the listener removes this
        // same instance from the pending set.
        val bookmark = Bookmark("", issueUuid, pageNumber, null)

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(d: URLDownload, success: Boolean, exception: Exception?) {
                editRequestsCount -= 1
                bookmarksBeingRemoved.remove(bookmark)
                // Uses the same 2xx test as addBookmark, refreshing before reporting success.
                if (success && d.httpStatusCode / 100 == 2) {
                    refresh()
                    completion.onRequestFinished(true)
                } else if (d.httpStatusCode == 403) {
                    authorizationTokenRefresher.refresh { tokenRefreshed ->
                        if (tokenRefreshed) {
                            removeBookmark(pageNumber, issueUuid, completion)
                        } else {
                            Log.error("Authorization token failed with http status code: ${d.httpStatusCode}")
                            completion.onRequestFinished(false)
                        }
                    }
                } else {
                    completion.onRequestFinished(false)
                }
                
            }
        })
        // Registered before queueing, so getLastBookmarks() hides the entry immediately.
        editRequestsCount += 1
        bookmarksBeingRemoved.add(bookmark)
        downloadQueue.queueDownload(download)
    }
}
