package fi.selbenix.maggio.library.news;

/**
 * NewsItem.java - Defines NewsItem types available.
 */
public interface NewsItem {
    enum NewsItemType {
        ARTICLE, AD
    }
    NewsItemType getItemType();
    /**
     * Compares content for change detection, not object identity.
     */
    boolean shallowCompare(NewsItem other);
}
