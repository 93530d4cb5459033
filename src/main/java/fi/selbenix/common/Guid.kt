/*
 * Wraps an id string that is lower-cased with Locale.US and NFKD-normalized once at construction,
 * so equals and hashCode treat case variants alike. Instances come only from newGuid, which
 * accepts any string of 1 to 999 characters.
 */
package fi.selbenix.common

import java.text.Normalizer
import java.util.Locale
import java.util.UUID

public class Guid {
    @JvmField
    val string: String
        
    
    private constructor(string: String) {
        this.string = this.normalizedString(string)
    }
    
    /**
     * Recomputed on each access; tryCatch logs the exception from UUID.fromString and returns
     * null.
     */
    val uuid: UUID?
        get() {
            return tryCatch {
                UUID.fromString(this.string)
            }
        }
    
    // Lower-cased and NFKD-normalized so that equivalent ids compare equal
    private fun normalizedString(string: String): String {
        val normalized = string.toLowerCase(Locale.US)
        return Normalizer.normalize(normalized, Normalizer.Form.NFKD)
    }
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Guid) return false
        return this.string == other.string
    }
    
    override fun hashCode(): Int {
        return this.string.hashCode()
    }
    
    override fun toString(): String {
        return this.string
    }
    
    companion object {
        @JvmStatic
        public fun newGuid(string: String): Guid? {
            if (!isValidGuidString(string)) {
                return null
            } else {
                return Guid(string)
            }
        }
        
        private fun isValidGuidString(string: String?): Boolean {
            val length = string?.length ?: 0
            // Null counts as length 0 and is rejected; "ABC" (length 3) passes although it is no
            // UUID.
            return (length in 1..999)
        }
    }
}
