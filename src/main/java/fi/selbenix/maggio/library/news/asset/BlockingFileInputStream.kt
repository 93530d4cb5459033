/*
 * Supplies an InputStream that can be handed out before its file exists. Reads wait on a one-shot
 * latch until fileIsOnDisk opens the file, then delegate to a buffered file stream. The producer
 * calls fileIsOnDisk once the file is ready, while consumers call read from another thread. If no
 * file arrives within 60 seconds, reads return -1 as end of stream.
 */
package fi.selbenix.maggio.library.news.asset

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// ============================================================================================== //

/**
 * [InputStream] Implementation which reads from a [BufferedInputStream] which may not
 * be available yet.
 */
class BlockingFileInputStream : InputStream() {
    /**
     * Stays null until fileIsOnDisk runs, and it is read by the reading thread.
     */
    private var bufferedInputStream: BufferedInputStream? = null
    private val latch: CountDownLatch = CountDownLatch(1)

    override fun close() {
        super.close()
        bufferedInputStream?.close()
    }

    /**
     * Opens the [BufferedInputStream] from [file]'s [FileInputStream] and counts down the latch.
     */
    fun fileIsOnDisk(file: File) {
        bufferedInputStream = BufferedInputStream(FileInputStream(file))
        // The count check makes repeated calls leave the latch released rather than counting below
        // zero.
        if (latch.count > 0) {
            latch.countDown()
        }
    }

    override fun read(b: ByteArray?, off: Int, len: Int): Int {
        if (bufferedInputStream == null) {
            // At most 60 seconds pass here, and the await's result is ignored. After a timeout the
            // null check below turns the read into -1.
            latch.await(60, TimeUnit.SECONDS)
        }
        return bufferedInputStream?.read(b, off, len) ?: -1
    }

    override fun read(): Int {
        if (bufferedInputStream == null) {
            latch.await(60, TimeUnit.SECONDS)
        }
        return bufferedInputStream?.read() ?: -1
    }

    override fun read(b: ByteArray?): Int {
        if (bufferedInputStream == null) {
            latch.await(60, TimeUnit.SECONDS)
        }
        return bufferedInputStream?.read(b) ?: -1
    }
}

// ============================================================================================== //
