/*
 * Holds one string constant, KEY_APPCONFIG_ETAG, for use as a key.
 */
package fi.selbenix.common.appconfig;

public final class AppconfigDownloadKt {
    public static final String KEY_APPCONFIG_ETAG = "almatalentkirjatappconfigetag";
}
