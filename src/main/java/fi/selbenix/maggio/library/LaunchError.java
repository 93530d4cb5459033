package fi.selbenix.maggio.library;

/**
 * Contains launch errors in one place.
 * Naming: pre dot has enum value, post dot an integer for finer error codes.
 */
public enum LaunchError {
	/**
	 * Codes are strings, not numbers, so sub-codes like "100.1" keep their dotted form; UNKNOWN is
	 * the only negative code.
	 */
	UNKNOWN("-1"),
	APP_CONFIG("100"),
	APP_CONFIG_404("100.1"),
	ASSET_PACK("101"),
	USER_TOKEN("102"),
	/**
	 * The three Firebase ID failures share prefix 103 and differ only by the sub-code after the
	 * dot.
	 */
	FIREBASE_ID_TIMEOUT("103.1"),
	FIREBASE_ID_RETRIEVING("103.2"),
	FIREBASE_ID_NULL("103.3"),
	ENTITLEMENTS_REFRESH("104")
	;

	public final String code;
	LaunchError(String code) {
		this.code = code;
	}

	public final String getCode() {
		return code;
	}
}
