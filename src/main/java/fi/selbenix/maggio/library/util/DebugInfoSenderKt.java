/*
 * Holds the support email address as one public string constant.
 */
package fi.selbenix.maggio.library.util;

public final class DebugInfoSenderKt {
    public static final String SUPPORT_EMAIL = "support@vendor.example";
}
