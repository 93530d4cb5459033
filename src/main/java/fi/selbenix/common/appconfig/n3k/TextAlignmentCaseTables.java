/*
 * Two lookup tables from a TextAlignment ordinal to a case number from 1 to 4, built once when the
 * class loads. Both tables list the same four alignments, in different orders.
 */
package fi.selbenix.common.appconfig.n3k;

/**
 * Each table maps an ordinal to a 1-based case index; both tables must be extended whenever a
 * TextAlignment is added.
 */
public final class TextAlignmentCaseTables {
    /**
     * LEFT 1, CENTER 2, JUSTIFIED 3, RIGHT 4; for example, FIRST_CASES[CENTER.ordinal()] is 2.
     */
    public static final int[] FIRST_CASES;
    /**
     * JUSTIFIED 1, LEFT 2, CENTER 3, RIGHT 4; for example, SECOND_CASES[CENTER.ordinal()] is 3.
     */
    public static final int[] SECOND_CASES;

    static {
        // Sized from values(), so any ordinal missing an entry stays 0.
        int[] firstMapping = new int[TextAlignment.values().length];
        FIRST_CASES = firstMapping;
        TextAlignment left = TextAlignment.LEFT;
        firstMapping[left.ordinal()] = 1;
        TextAlignment center = TextAlignment.CENTER;
        firstMapping[center.ordinal()] = 2;
        TextAlignment justified = TextAlignment.JUSTIFIED;
        firstMapping[justified.ordinal()] = 3;
        firstMapping[TextAlignment.RIGHT.ordinal()] = 4;
        int[] secondMapping = new int[TextAlignment.values().length];
        SECOND_CASES = secondMapping;
        // The second table puts JUSTIFIED first, so its case numbers differ from those of the
        // first table.
        secondMapping[justified.ordinal()] = 1;
        secondMapping[left.ordinal()] = 2;
        secondMapping[center.ordinal()] = 3;
        secondMapping[TextAlignment.RIGHT.ordinal()] = 4;
    }
}
