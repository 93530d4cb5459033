package fi.selbenix.maggio.library.news;

/**
 * NewsPagerAdapter.java - Util constants used internally with News architecture.
 */
public final class NewsPagerAdapterKt {
    /**
     * View tag id for the web view container; retry loading HTML at most three times.
     */
    public static final int WEB_VIEW_CONTAINER_TAG = 1305937590;
    public static final int MAX_NUM_RETRIES_LOADING_HTML = 3;
}
