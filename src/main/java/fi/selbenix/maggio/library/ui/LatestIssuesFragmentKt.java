/*
 * Shared constants: two distinct loader ids, and the string keys used to store and read arguments
 * and configuration values. KEY_POSITION has the same value as
 * DownloadedIssuesFragment.KEY_POSITION, so both fragments use one argument name.
 */
package fi.selbenix.maggio.library.ui;

public final class LatestIssuesFragmentKt {
    public static final int LATEST_ISSUES_LOADER_ID = 1;
    public static final int SECONDARY_ISSUES_LOADER_ID = 2;
    public static final String KEY_POSITION = "position";
    public static final String KEY_PUBLISH_DATE_SECONDARY_PRODUCT_IDS = "publish_date_additional_secondary_product_tags";
    public static final String KEY_MAIN_PRODUCT_IDS = "main_product_ids";
    public static final String KEY_SECONDARY_PRODUCT_IDS = "secondary_product_ids";
    public static final String KEY_PUBLISH_DATE_TIMEZONE = "publish_date_timezone";
    public static final String ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS = "all_access_entitlement_product_tags";
    public static final String KEY_NEWS_FEED_CONFIGURATION = "news_feed_configuration";
    public static final String KEY_ORGANIZATION_TAG = "organization_tag";
}
