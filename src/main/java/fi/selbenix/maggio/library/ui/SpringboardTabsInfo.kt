/*
 * Wraps an array of springboard tabs for Java serialization. Equality and hashing go through each
 * tab's own content-based equals and hashCode, element by element, instead of comparing the array
 * by reference.
 */
package fi.selbenix.maggio.library.ui

import java.io.Serializable

data class SpringboardTabsInfo(
    val productTags: Array<SpringboardTab>
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SpringboardTabsInfo

        if (!productTags.contentEquals(other.productTags)) return false

        return true
    }

    override fun hashCode(): Int {
        return productTags.contentHashCode()
    }
}
