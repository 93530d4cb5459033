/*
 * Reports free, total and used space in whole mebibytes for either the external storage directory
 * or the root directory. Each call reads a fresh StatFs, so values are never cached.
 */
package fi.selbenix.maggio.library.util

import android.os.Environment
import android.os.StatFs

object DiskUtils {
    /** one MiB */
    @JvmField val MEGABYTE:Long = 1024L * 1024

    fun freeSpace(external: Boolean = false): Int {
        val stats = getStats(external)
        // The block size is widened to Long, so the byte product is computed in Long. Division
        // truncates, so 1.9 MiB free reports as 1.
        return (stats.availableBlocks * stats.blockSize.toLong() / MEGABYTE).toInt()
    }

    fun totalSpace(external: Boolean = false): Int {
        val stats = getStats(external)
        return (stats.blockCount * stats.blockSize.toLong() / MEGABYTE).toInt()
    }

    fun usedSpace(external: Boolean = false): Int {
        val stats = getStats(external)
        // Used bytes are total minus available, subtracted before dividing, so truncation happens
        // only once.
        return ((stats.blockCount * stats.blockSize.toLong() - stats.availableBlocks * stats.blockSize.toLong()) / MEGABYTE).toInt()
    }

    private fun getStats(external: Boolean): StatFs {
        return StatFs(if (external) Environment.getExternalStorageDirectory().absolutePath else Environment.getRootDirectory().absolutePath)
    }
}
