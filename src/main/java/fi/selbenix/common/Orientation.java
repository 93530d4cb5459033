/*
 * Screen orientation enum that converts to and from the int constants in
 * android.content.res.Configuration. INVALID stands for any other or unknown value.
 */
package fi.selbenix.common;

import android.content.res.Configuration;

public enum Orientation {
    INVALID,    // Should be the first value to be zero
    PORTRAIT,   // Values matching Configuration.ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE
    LANDSCAPE;

    /**
     * Any int other than the landscape or portrait constant, including ORIENTATION_UNDEFINED, maps
     * to INVALID.
     */
    public static Orientation fromInt(int orientationInt) {
        switch (orientationInt) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return LANDSCAPE;
            case Configuration.ORIENTATION_PORTRAIT:
                return PORTRAIT;
            default:
                return INVALID;
        }
    }

    public int toInt() {
        switch (this) {
            case LANDSCAPE:
                return Configuration.ORIENTATION_LANDSCAPE;
            case PORTRAIT:
                return Configuration.ORIENTATION_PORTRAIT;
        }

        // Reached only for INVALID, so fromInt(toInt()) gives back the same value for all three
        // constants.
        return Configuration.ORIENTATION_UNDEFINED;
    }

    public boolean isValid() {
        switch (this) {
            case LANDSCAPE:
            case PORTRAIT:
                return true;
            default:
                return false;
        }
    }

    public Orientation getOtherOrientation() {
        // INVALID has no opposite, so callers must check isValid first or be ready for the
        // exception.
        if (!isValid()) {
            throw new IllegalStateException("INVALID orientation doesn't have other orientation");
        }

        return (this == PORTRAIT) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }
}
