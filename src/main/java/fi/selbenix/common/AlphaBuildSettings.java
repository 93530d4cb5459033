/*
 * Process-wide mutable flag, held by a single enum instance, that marks an alpha build; it stays
 * false until set.
 */
package fi.selbenix.common;

public enum AlphaBuildSettings {
    INSTANCE;

    public boolean mIsAlphaBuild = false;

    public boolean isAlphaBuild() {
        return mIsAlphaBuild;
    }

    public void setIsAlphaBuild(boolean isAlphaBuild) {
        mIsAlphaBuild = isAlphaBuild;
    }
}
