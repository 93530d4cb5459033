/*
 * Creates WebView resource responses whose body is a file that may not be on disk yet. The stream
 * from createFileWaitingInputStream is returned at once. A task scheduled on executor then opens
 * the file if it exists, or else registers a LocalFileObserver whose callback attaches it. Until
 * then, the WebView's reads block inside BlockingFileInputStream or end after its timeout.
 */
package fi.selbenix.maggio.library.news.asset

import android.webkit.WebResourceResponse

import fi.selbenix.maggio.library.util.LocalFileObserver

import java.io.File
import java.io.InputStream
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

// ============================================================================================== //

class NewsLocalFileResponse {
    companion object Factory {
        private fun loadFromDisk(
            filePath: String,
            stream: BlockingFileInputStream,
            executor: ScheduledExecutorService,
            callbackExecutor: Executor,
        ) {
            val file = File(filePath)
            when {
                // A file that is already on disk is attached immediately; otherwise the same File
                // object is attached from the observer's callback.
                file.exists() -> {
                    stream.fileIsOnDisk(file)
                }

                else -> {
                    LocalFileObserver(filePath, executor, callbackExecutor) {
                        stream.fileIsOnDisk(file)
                    }
                }
            }
        }

        fun create(
            filePath: String,
            mimeType: String,
            executor: ScheduledExecutorService,
            callbackExecutor: Executor,
        ): WebResourceResponse {
            val inputStream = createFileWaitingInputStream(filePath, executor, callbackExecutor)
            // The encoding argument is null; only the MIME type describes the body.
            return WebResourceResponse(mimeType, null, inputStream)
        }

        fun createFileWaitingInputStream(
            filePath: String,
            executor: ScheduledExecutorService,
            callbackExecutor: Executor,
        ): InputStream {
            val stream = BlockingFileInputStream()
            // The disk check is scheduled 1 ms later on executor, so the caller gets the stream
            // back without touching the disk itself.
            executor.schedule({ loadFromDisk(filePath, stream, executor, callbackExecutor) },
                1,
                TimeUnit.MILLISECONDS)
            return stream
        }
    }
}

// ============================================================================================== //
