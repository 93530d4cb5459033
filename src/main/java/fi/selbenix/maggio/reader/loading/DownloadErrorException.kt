package fi.selbenix.maggio.reader.loading

/**
 * Exception for download errors
 *
 * @param message error message
 */
class DownloadErrorException(override val message: String) : Exception()
