/*
 * Text alignment enum that Gson reads from "left", "center", "right" or "justified". It converts
 * itself into an Android Layout justification mode and a TextSide. Both conversions dispatch on
 * ordinal(), so the order of the constants is part of the mapping.
 */
package fi.selbenix.common.appconfig.n3k;

import android.os.Build;
import android.text.Layout;

import com.google.gson.annotations.SerializedName;

import kotlin.NoWhenBranchMatchedException;

public enum TextAlignment {
    @SerializedName("left")
    LEFT,
    @SerializedName("center")
    CENTER,
    @SerializedName("right")
    RIGHT,
    @SerializedName("justified")
    JUSTIFIED;

    public final int getJustificationMode() {
        // Justification is only available from API 26 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only JUSTIFIED, ordinal 3, gets inter-word justification.
            int ordinal = ordinal();
            if (ordinal == 0) {
                return Layout.JUSTIFICATION_MODE_NONE;
            }
            if (ordinal == 1) {
                return Layout.JUSTIFICATION_MODE_NONE;
            }
            if (ordinal == 2) {
                return Layout.JUSTIFICATION_MODE_NONE;
            }
            if (ordinal != 3) {
                // This line is unreachable with four constants.
                throw new NoWhenBranchMatchedException();
            }
            return Layout.JUSTIFICATION_MODE_INTER_WORD;
        }
        // Below API 26, every alignment yields none.
        return Layout.JUSTIFICATION_MODE_NONE;
    }

    /**
     * LEFT and RIGHT keep their own side, while CENTER and JUSTIFIED both give CENTER.
     */
    public final TextSide getSide() {
        int ordinal = ordinal();
        if (ordinal != 0) {
            if (ordinal == 2) {
                return TextSide.RIGHT;
            }
            if (ordinal != 1 && ordinal != 3) {
                throw new NoWhenBranchMatchedException();
            }
            return TextSide.CENTER;
        }
        return TextSide.LEFT;
    }
}
