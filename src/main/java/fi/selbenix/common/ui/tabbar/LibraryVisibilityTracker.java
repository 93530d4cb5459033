/*
 * Keeps a process-wide flag in a static field, reached through a singleton built in the static
 * initializer, so every caller reads and writes the same value.
 */
package fi.selbenix.common.ui.tabbar;

public final class LibraryVisibilityTracker {

    public static final LibraryVisibilityTracker INSTANCE;

    public static boolean isLibraryVisible;

    private LibraryVisibilityTracker() {
    }

    public final boolean isLibraryVisible() {
        return isLibraryVisible;
    }

    public final void setLibraryVisible(boolean isLibraryVisible) {
        LibraryVisibilityTracker.isLibraryVisible = isLibraryVisible;
    }

    static {
        LibraryVisibilityTracker instance = new LibraryVisibilityTracker();
        INSTANCE = instance;
    }
}
