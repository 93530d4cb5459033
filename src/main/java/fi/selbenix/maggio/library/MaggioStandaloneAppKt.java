/*
 * Holds a migration flag key name and a 2500 wait time for app config requests.
 */
package fi.selbenix.maggio.library;

public final class MaggioStandaloneAppKt {
	public static final String NEWS_IMAGES_HAVE_BEEN_MIGRATED_TO_DP = "NEWS_IMAGES_HAVE_BEEN_MIGRATED_TO_DP";
	public static final long APP_CONFIG_REQUEST_WAIT_TIME = 2500L;

}
