/*
 * Numeric constants for sizing feed front images: two size ratios and a divisor for half-width
 * images.
 */
package fi.selbenix.maggio.library.news;

public final class NewsFeedFrontImagesSizeCalculatorKt {
    public static final float EMBEDDED_IMAGE_SIZE_RATIO = 0.75F;
    public static final int HALF_IMAGE_WIDTH_DIVIDER = 2;
    public static final double IMAGE_SIZE_RATIO = 1.78D;
}
