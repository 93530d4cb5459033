/*
 * Holds the optional array of groups that Gson reads from the "extra_groups" key, with equality
 * and hashing based on the array's contents rather than its identity.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import java.util.Arrays

internal data class SettingsViewConfiguration(@SerializedName("extra_groups") val extraGroups: Array<SettingsViewGroup>?) {

    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SettingsViewConfiguration

        if (!Arrays.equals(extraGroups, other.extraGroups)) return false

        return true
    }

    override fun hashCode(): Int {
        // A null array hashes to 0, which matches equals treating two null arrays as equal.
        return extraGroups?.contentHashCode() ?: 0
    }
}
