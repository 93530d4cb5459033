/*
 * Two kinds of news article: normal ones and feature articles.
 */
package fi.selbenix.maggio.library.news.model;

public enum NewsArticleType {
    NORMAL,
    FEATURE
}
