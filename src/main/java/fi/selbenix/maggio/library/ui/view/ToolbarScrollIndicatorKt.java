package fi.selbenix.maggio.library.ui.view;

public final class ToolbarScrollIndicatorKt {

	/**
	 * The minimum allowed width for the scroll indicator
	 */
	public static final float MIN_SCROLL_INDICATOR_WIDTH = 30.0f;

}
