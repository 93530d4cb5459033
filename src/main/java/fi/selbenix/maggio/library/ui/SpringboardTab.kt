/*
 * Describes a springboard tab as an identifier with its product tags, and supports Java
 * serialization. equals and hashCode compare the tag array by content, so two tabs with equal tags
 * match even when their arrays are different instances.
 */
package fi.selbenix.maggio.library.ui

import java.io.Serializable

data class SpringboardTab(
    val identifier: String,
    val productTags: Array<String>
) : Serializable {

    /**
     * The data-class default would compare the arrays by reference, so equality is overridden
     * here.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SpringboardTab

        if (identifier != other.identifier) return false
        if (!productTags.contentEquals(other.productTags)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = identifier.hashCode()
        result = 31 * result + productTags.contentHashCode()
        return result
    }
}
