/*
 * Packs an image's target (grid or page) and size (thumbnail or normal) into one int of bit flags.
 * Each with method sets one flag of a pair and clears its partner, so values built through them
 * never hold both flags of a pair, while other bits pass through unchanged.
 */
package fi.selbenix.maggio.reader.util;

public class ImagePurpose {
    // Target
    public static final int FLAG_TARGET_GRID = 0x1;
    public static final int FLAG_TARGET_PAGE = 0x2;

    // Size
    public static final int FLAG_SIZE_THUMBNAIL = 0x1000;
    public static final int FLAG_SIZE_NORMAL = 0x2000;

    public static int withTargetGrid(int i) {
        // Example: withTargetGrid(0x2002) sets 0x1 and clears 0x2, giving 0x2001.
        return (i | FLAG_TARGET_GRID) & ~FLAG_TARGET_PAGE;
    }

    public static int withTargetPage(int i) {
        return (i | FLAG_TARGET_PAGE) & ~FLAG_TARGET_GRID;
    }

    public static int withSizeThumbnail(int i) {
        return (i | FLAG_SIZE_THUMBNAIL) & ~FLAG_SIZE_NORMAL;
    }

    public static int withSizeNormal(int i) {
        return (i | FLAG_SIZE_NORMAL) & ~FLAG_SIZE_THUMBNAIL;
    }

    public static boolean hasTarget(int i, int target) {
        return ((i & target) == target);
    }

    public static boolean hasSize(int i, int size) {
        return ((i & size) == size);
    }

    public static boolean isTargetGrid(int i) {
        return hasTarget(i, FLAG_TARGET_GRID);
    }

    public static boolean isTargetPage(int i) {
        return hasTarget(i, FLAG_TARGET_PAGE);
    }

    public static boolean isSizeThumbnail(int i) {
        return hasSize(i, FLAG_SIZE_THUMBNAIL);
    }

    public static boolean isSizeNormal(int i) {
        return hasSize(i, FLAG_SIZE_NORMAL);
    }

    /**
     * When both flags of a pair are set, page and thumbnail win; when neither is set that field
     * stays empty, as in {target: , size: }.
     */
    public static String toString(int i) {
        final StringBuilder sb = new StringBuilder();
        sb.append("{target: ");
        if (isTargetPage(i)) {
            sb.append("page");
        } else if (isTargetGrid(i)) {
            sb.append("grid");
        }

        sb.append(", size: ");
        if (isSizeThumbnail(i)) {
            sb.append("thumbnail");
        } else if (isSizeNormal(i)) {
            sb.append("normal");
        }
        sb.append("}");
        return sb.toString();
    }
}
