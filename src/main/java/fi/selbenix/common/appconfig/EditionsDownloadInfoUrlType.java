/*
 * Enum of the two URL types, DIST and EDITIONS.
 */
package fi.selbenix.common.appconfig;

public enum EditionsDownloadInfoUrlType {
    DIST,
    EDITIONS
}
