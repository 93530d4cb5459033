package fi.selbenix.maggio.library.news.styles;

/**
 * Column layout styles for news lists.
 *
 */

public enum NewsListColumnsLayoutStyle {
    /**
     *  Single column layout
     */
    SINGLE_COLUMN,
    /**
     * Multi column layout.
     */
    MULTI_COLUMN,
}
