/*
 * Numbers the launch steps one to seven in declaration order, so each step's value also gives its
 * place in that sequence.
 */
package fi.selbenix.maggio.library;

/**
 * Contains launch steps in a specific order.
 */
public enum LaunchCompletedSteps {
	SYNC_APP_CONFIG(1),
	INIT_APP(2),
	REFRESH_ENTITLEMENTS(3),
	GET_USER_TOKEN(4),
	ENSURE_FIREBASE_ID(5),
	DOWNLOAD_ASSET_PACK(6),
	APP_READY_TO_LAUNCH(7),
	;

	public final int value;

	LaunchCompletedSteps(int value) {

		this.value = value;
	}

	public final int getValue() {
		return value;
	}

}
