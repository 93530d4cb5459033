package fi.selbenix.maggio.library.news

/**
 * A [Function1] that does nothing.
 *
 */
internal class IgnoreHtmlPhotosDownloadResult : (Boolean) -> Unit {
    /**
     * Ignores the result flag and does no work.
     */
    override fun invoke(success: Boolean) {}
}
