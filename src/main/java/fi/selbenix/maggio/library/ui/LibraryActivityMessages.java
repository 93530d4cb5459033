/*
 * Message codes for the library activity, each carrying a fixed int; MSG_OPEN_ISSUE is 1.
 */
package fi.selbenix.maggio.library.ui;

public enum LibraryActivityMessages {
    MSG_OPEN_ISSUE(1);

    public final int value;

    LibraryActivityMessages(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
