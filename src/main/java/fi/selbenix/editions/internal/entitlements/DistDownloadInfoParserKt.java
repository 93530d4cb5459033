/*
 * Holds two minimum version constants, both 1, for issue metadata and archives.
 */
package fi.selbenix.editions.internal.entitlements;

public final class DistDownloadInfoParserKt {
    public static final int ISSUE_METADATA_MINIMUM_VERSION = 1;
    public static final int ISSUE_ARCHIVE_MINIMUM_VERSION = 1;
}
