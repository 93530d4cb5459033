/*
 * Holds two shared constants: a 300000 ms (five-minute) threshold and a key prefix.
 */
package fi.selbenix.common.ui;

public final class AlertPresenterKt {
    public static final int ALWAYS_SHOW_THRESHOLD = 5 * 60 * 1000; // 5 mins
    public static final String KEY_LAST_SHOWN_PREFIX = "lastshown";
}
