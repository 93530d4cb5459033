package fi.selbenix.maggio.library;

/**
 * Indicates the most important state of the app.
 */
public enum AppState {
	UNINITIALIZED, // the app is still initializing
	SD_CARD_MISSING, // we need a SD card with content
	/**
	 * Neither of these two states carries an explanatory note here, so callers must rely on how
	 * they are set elsewhere.
	 */
	WAITING,
	RECOVERABLE_ERROR,
	OK // everything is fine
}
