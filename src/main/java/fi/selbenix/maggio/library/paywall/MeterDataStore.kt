package fi.selbenix.maggio.library.paywall

/**
 * Persists the paywall meter's values as one map per key.
 */
interface MeterDataStore {
    /**
     * Returns null when nothing is stored under the key.
     */
    fun get(key: String): Map<String, Any>?

    /**
     * A null map clears the stored value for the key.
     */
    fun set(key: String, map: Map<String, Any>?)
}
