package fi.selbenix.okhttp3

/**
 * Holds the bundled library version as a compile-time constant.
 */
object OkHttp {
    /**
     * The OkHttp version number.
     */
    const val VERSION = "4.9.0"
}
