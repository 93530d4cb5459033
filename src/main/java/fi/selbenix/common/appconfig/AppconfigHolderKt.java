/*
 * Holds one string constant, KEY_APPCONFIG, for use as a key.
 */
package fi.selbenix.common.appconfig;

public final class AppconfigHolderKt {
    public static final String KEY_APPCONFIG = "almatalentkirjatappconfig";
}
