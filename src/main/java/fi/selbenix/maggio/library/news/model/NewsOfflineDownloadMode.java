package fi.selbenix.maggio.library.news.model;

/**
 * Controls under which circumstances the app is permitted to download offline content
 */
public enum NewsOfflineDownloadMode {
    /**
     * Never use the cellular internet connection for downloading new issues.
     */
    NEVER(0),

    /**
     * Permit downloads only when on WiFi / ethernet. Do not download on a metered connection.
     */
    WIFI(1),

    /**
     * Download whenever possible
     */
    ALWAYS(2);

    /**
     * Integer code for the mode; the codes run 0, 1 and 2 in declaration order.
     */
    public final int value;

    NewsOfflineDownloadMode(int value) {
        this.value = value;
    }

    /**
     * Returns the integer code of this mode.
     */
    public final int getValue() {
        return value;
    }
}
