/*
 * Process-wide holder for one URL download queue, which configure must create before
 * nativeRequestQueue is read.
 */
package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownloadQueue

object NativeRequestQueueProvider {

    private var _nativeRequestQueue: IUrlDownloadQueue? = null

    fun configure(context: Context) {
        _nativeRequestQueue = URLDownloadQueue("Native request queue", context)
    }

    /**
     * Reading before configure throws IllegalStateException, and calling configure again replaces
     * the queue.
     */
    val nativeRequestQueue: IUrlDownloadQueue
        get() = _nativeRequestQueue ?: throw IllegalStateException("Instance not configured")
}
