/*
 * Sends purchase descriptions to the verification URL and turns the server's reply into a promise.
 * purchasedProducts builds a POST download whose body is the descriptions' JSON, attaches a
 * completion listener, then queues the download. In each branch the listener settles the deferred
 * once. It either resolves with the parsed response paired with the raw text, or rejects.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class IapVerifyNetworkGateway(private val iapVerifyUrl: URL,
                              private val appdataNetworking: IAppdataNetworking) {

    /**
     * Method, JSON content type and body bytes are all fixed here, before the download is queued.
     * The body comes from the descriptions serialized by Gson.
     */
    private fun entitlementsRequest(requestContent: InAppPurchaseDescriptions): URLDownload =
            appdataNetworking.downloadToMemory(iapVerifyUrl).apply {
                requestMethod = URLDownload.RequestMethod.POST
                setRequestHeader("Content-Type", "application/json")
                bytesToUpload = requestContent.jsonRepresentation().toByteArray()
            }

    fun purchasedProducts(requestContent: InAppPurchaseDescriptions) =
            purchasedProducts(entitlementsRequest(requestContent), requestContent)

    private fun purchasedProducts(download: URLDownload, descriptions: InAppPurchaseDescriptions): Promise<Pair<IapVerifyResponse, String>, Exception> {
        val deferred = deferred<Pair<IapVerifyResponse, String>, Exception>()
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                // A null body rejects with the listener's exception, whatever the status code.
                val responseAsString = download.getResponseAsUTF8String()
                if (responseAsString == null) {
                    deferred.reject(Exception(e))
                    return
                }

                // Integer division groups the status codes: 204 / 100 = 2 counts as success, while
                // 301 / 100 = 3 or 404 / 100 = 4 go to the reject branch.
                val responseIsSuccess = download.getHttpStatusCode() / 100 == 2

                if (responseIsSuccess) {
                    val extractedIapVerifyResponse = IapVerifyResponse
                            .response(responseAsString, descriptions)

                    if (extractedIapVerifyResponse != null) {
                        deferred.resolve(Pair(extractedIapVerifyResponse, responseAsString))
                    } else {
                        deferred.reject(Exception("could not parse response"))
                    }
                } else {
                    deferred.reject(Exception(e))
                }
            }
        })
        // The download is queued only after its listener is set, so its completion is reported to
        // this deferred.
        appdataNetworking.queueDownload(download, true)
        return deferred.promise
    }
}
