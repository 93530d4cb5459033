/*
 * Adding and removing report success through the callback, while isPageBookmarked answers
 * directly; each bookmark is keyed by the issue UUID and the page number.
 */
package fi.selbenix.maggio.reader.bookmarks;

/**
 * Where the reader keeps its page bookmarks. Page numbers count from 1.
 */
public interface BookmarksGateway {
    interface BookmarksGatewayCallback {
        void onRequestFinished(boolean success);
    }

    void addBookmark(int pageNumber, String title, String issueUuid, BookmarksGatewayCallback completion);

    void removeBookmark(int pageNumber, String issueUuid, BookmarksGatewayCallback completion);

    boolean isPageBookmarked(int pageNumber, String issueUuid);
}
