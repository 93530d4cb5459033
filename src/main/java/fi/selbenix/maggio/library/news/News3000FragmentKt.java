package fi.selbenix.maggio.library.news;

/**
 * News3000FragmentKt.java - defines contants used across classes
 */
public final class News3000FragmentKt {
    /**
     * Bundle key names; changing them breaks reading of values saved under the old names.
     */
    public static final String KEY_NEWS_FEED_CONFIGURATION = "news_list_configuration";
    public static final String KEY_POSITION = "position";
}
