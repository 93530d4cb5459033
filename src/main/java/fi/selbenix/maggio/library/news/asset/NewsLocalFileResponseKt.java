package fi.selbenix.maggio.library.news.asset;

/**
 * Holds a top-level constant that is shared across the asset package.
 */
public final class NewsLocalFileResponseKt {
    /**
     * Time-out for loading a local file.
     */
    public static final long LOCAL_FILE_LOADING_TIME_OUT = 60;

}
