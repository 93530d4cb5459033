/*
 * Holds a group's buttons and optional title, so two groups are equal when their titles match and
 * their buttons are equal one by one in the same order.
 */
package fi.selbenix.maggio.library.io.model

internal data class SettingsViewGroup(val buttons: Array<SettingsViewButton>, val title: String?) {

    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SettingsViewGroup

        if (!buttons.contentEquals(other.buttons)) return false
        if (title != other.title) return false

        return true
    }

    override fun hashCode(): Int {
        // The two fields are combined with the usual 31 multiplier, and a null title adds 0.
        var result = buttons.contentHashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        return result
    }
}
