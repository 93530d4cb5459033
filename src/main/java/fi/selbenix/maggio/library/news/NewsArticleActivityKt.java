/*
 * Holds the three string keys that identify a purchase flow context: purchase, paywall and
 * sign-in.
 */
package fi.selbenix.maggio.library.news;

/**
 * NewsArticleActivityKt.java - Defines contants used across classes
 */
public final class NewsArticleActivityKt {
    public static final String PURCHASE_FLOW_CONTEXT_PURCHASE = "purchase";
    public static final String PURCHASE_FLOW_CONTEXT_PAYWALL = "paywall";
    public static final String PURCHASE_FLOW_CONTEXT_SIGN_IN = "signin";
}
