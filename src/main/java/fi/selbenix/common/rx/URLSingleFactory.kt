/*
 * Wraps queued URL downloads as single-value reactive streams. The factory only holds a function
 * from a request to a Single. make builds that function over an IUrlDownloadQueue: it creates an
 * in-memory download, applies the method, headers and timeout, and resolves a SingleSubject from
 * the completion listener.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

class URLSingleFactory(
    val makeMemory: (url: URLDownloadRequest) -> Single<URLDownloadMemoryResponse>,
) {
    fun makeMemorySingle(request: URLDownloadRequest): Single<URLDownloadMemoryResponse> =
        makeMemory(request)

    companion object {
        // The subject is returned right away, before the download finishes. The listener is set
        // before queueDownload is called, and the subject emits only when onCompletion runs.
        fun make(queue: IUrlDownloadQueue): URLSingleFactory =
            URLSingleFactory(
                makeMemory = { request ->
                    val subject: SingleSubject<URLDownloadMemoryResponse> = SingleSubject.create()
                    val download = queue.urlDownloadFactory.downloadToMemory(request.url)
                    download.setRequestMethod(request.method)
                    request.headers?.entries?.forEach {
                        download.setRequestHeader(it.key, it.value)
                    }
                    request.timeoutInMilliseconds?.let {
                        // The Long timeout is narrowed to an Int count of milliseconds for
                        // setCallTimeout.
                        download.setCallTimeout(it.toInt())
                    }
                    download.setListener(object : URLDownload.Listener() {
                        override fun onCompletion(
                            download: URLDownload,
                            success: Boolean,
                            exception: Exception?
                        ) {
                            // On failure the listener's exception is passed on if there is one.
                            // Otherwise a generic Exception naming the URL is emitted. The return
                            // stops onSuccess from also being called on the same subject.
                            if (!success) {
                                exception
                                    ?.let { subject.onError(it) }
                                    ?: subject.onError(Exception("Download failed: ${request.url}"))
                                return
                            }

                            subject.onSuccess(
                                URLDownloadMemoryResponse.make(download)
                            )
                        }
                    })
                    queue.queueDownload(download)
                    subject
                },
            )
    }
}
