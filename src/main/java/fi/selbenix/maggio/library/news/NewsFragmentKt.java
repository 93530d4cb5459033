package fi.selbenix.maggio.library.news;

/**
 * NewsFragmentKt.java - Declare util constants used internally with News architecture.
 */
public final class NewsFragmentKt {
    /**
     * Same key values as News3000FragmentKt, so bundles written by either class are readable by
     * the other.
     */
    public static final String KEY_NEWS_FEED_CONFIGURATION = "news_list_configuration";
    public static final String KEY_POSITION = "position";
}
