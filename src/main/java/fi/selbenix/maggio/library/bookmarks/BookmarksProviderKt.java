/*
 * Holds the key string under which saved bookmarks are cached.
 */
package fi.selbenix.maggio.library.bookmarks;

public final class BookmarksProviderKt {
    public static final String BOOKMARKS_PREFERENCES_CACHE_KEY = "saved_bookmarks";
}
