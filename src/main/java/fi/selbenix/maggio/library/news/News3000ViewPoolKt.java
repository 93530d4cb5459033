package fi.selbenix.maggio.library.news;

/**
 * News3000ViewPoolKt.java - Defines the maximum size of the view pool.
 */
public final class News3000ViewPoolKt {
    /**
     * Upper bound on the number of pooled views kept for reuse.
     */
    public static final int MAX_SIZE = 20;
}
