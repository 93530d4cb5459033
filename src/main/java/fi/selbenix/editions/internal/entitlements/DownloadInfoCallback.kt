/*
 * Being a fun interface, it accepts a Kotlin lambda; each argument is nullable, so check which
 * ones arrived.
 */
package fi.selbenix.editions.internal.entitlements

/** Receives the download info of an issue, or the exception and error that prevented it. */
fun interface DownloadInfoCallback {
    fun completion(downloadInfo: DistDownloadInfo?, exception: Exception?, error: DistDownloadInfoNetworkGateway.Error?)
}
